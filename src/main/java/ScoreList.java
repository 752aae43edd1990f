/*
 * Keeps a five-entry high-score table in static arrays shared by all instances, and stores it as
 * record 1 of the "clixScores" record store, with each entry written as an int score, a UTF name
 * and an int type. The constructor loads that record or creates it. setNewScore inserts a score
 * and rewrites the record. sync uploads the local entries, replaces the table with the server's
 * list and saves it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public class ScoreList {

  /**
   * Best score first; hiType is 0 for an entry made on this device and 1 for one read from the
   * server.
   */
  private static int[]       hiScore = { 0,0,0,0,0 };
  private static String[]    hiName  = { "empty","empty","empty","empty","empty" };
  private static int[]       hiType  = { 0,0,0,0,0 };

  private static final String HIGH_SCORE_URL =
    "http://www.highscores.example/cgi-bin/hi_score_j2me.cgi";

  public static boolean syncDone = true;

  public ScoreList() {
	  try {
		  RecordStore rs = RecordStore.openRecordStore("clixScores", true);
		  // Record IDs start at 1, so this is true once a record exists; otherwise the defaults
		  // are written so that setRecord(1, ...) later has a record to replace.
		  if(rs.getNextRecordID()>1) {
			  byte b[] = rs.getRecord(1); // read first 5 scores
			  DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
			  for(int i=0;i<5;i++){
				hiScore[i] =  dis.readInt();
				hiName[i] = dis.readUTF();
				hiType[i] =  dis.readInt();
			  }
			  dis.close();
		  } else {
			  ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			  DataOutputStream dos = new DataOutputStream(bos);
			  for(int i=0;i<5;i++){
				 dos.writeInt(hiScore[i]);
				 dos.writeUTF(hiName[i]);
				 dos.writeInt(hiType[i]);
			  }
			  dos.close();
			  byte data[] = bos.toByteArray();
			  rs.addRecord(data,0, data.length);
		  }
		  rs.closeRecordStore();
	  }
	  catch (Exception e) {}
  }

  public int getScore(int i) {return hiScore[i];}
  public String getName(int i) {return hiName[i];}

  public void setNewScore( int score, String name ) {

    if( score>0 ) {

      for( int i=0; i<5; i++ ) {
        // Strict less-than puts a new score below any equal one; entries from i onward shift down
        // one place and the fifth is dropped.
        if( hiScore[i]<score ) {
          for( int j=4; j>i; j-- ) {
            hiScore[j] = hiScore[j-1];
            hiName[j]  = hiName [j-1];
            hiType[j]  = hiType [j-1];
          }
          hiScore[i] = score;
          hiName [i] = name;
          hiType [i] = 0;
          break;
        }
      }
    }
    // the table is always saved, also when no new score was entered
  	  try {
  		  RecordStore rs = RecordStore.openRecordStore("clixScores", true);
		  ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		  DataOutputStream dos = new DataOutputStream(bos);
		  for(int i=0;i<5;i++){
			dos.writeInt(hiScore[i]);
			dos.writeUTF(hiName[i]);
			dos.writeInt(hiType[i]);
		  }
		  dos.close();
		  byte data[] = bos.toByteArray();
		  rs.setRecord(1,data,0, data.length); 
		  rs.closeRecordStore();
	  }
	  catch (Exception e) {};
  }

  // url encoding
  private String URLencode(String s) {
    final String allowed = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcd"
                          +"efghijklmnopqrstuvwxyz1234567890.-*_";
    StringBuffer result = new StringBuffer("");
    char character;
    for(int i=0;i<s.length();i++) {
      character = s.charAt(i);
      // Any other character becomes a percent sign followed by its char code in hex, so a space
      // (32) becomes %20.
      if(allowed.indexOf(character)>-1) result.append(character);
      else {
        result.append("%");
        result.append(Integer.toHexString(character));
      }
    }
    return result.toString();
  }

  public void sync() {
    syncDone = false;
	InputStream is = null;
	HttpConnection connection = null;
	String url = HIGH_SCORE_URL+"?game=BlokDownN&maxScores=5";

	int j = 0;
	// Only type 0 entries are sent, numbered consecutively by j, so types 1,0,0,1,0 give score0
	// through score2.
	for(int i=0;i<5;i++) {
	  if(hiType[i]==0) {
	    url += "&score"+j+"="+hiScore[i];
	    url += "&name" +(j++)+"="+URLencode(hiName[i]);
	  }
	}

	try {

	  connection = (HttpConnection)Connector.open(url);
	  connection.setRequestProperty( "User-Agent",
	    "ClixN Game Client V0.1" );
	  connection.setRequestProperty( "Connection", "close" );
	  connection.setRequestMethod( HttpConnection.GET );
	  is = connection.openInputStream();

	  if( connection.getResponseCode()==HttpConnection.HTTP_OK )
	  {
	    byte[] raw;
	    int length = (int)connection.getLength();

	    // A length of 0 or less means the size is unknown, so the body is read byte by byte until
	    // end of stream.
	    if( length<=0 ) {
		  ByteArrayOutputStream bdata = new ByteArrayOutputStream();
		  int ch;
		  while ((ch = is.read()) != -1) bdata.write(ch);
		  raw = bdata.toByteArray();
	    }
	    else {
		  raw = new byte[length];
		  new DataInputStream(is).readFully( raw );
		}

		String text = new String(raw);
		int end = -1;

		// The body holds a name line then a score line for each entry, so "A\n12\n" gives name A
		// and score 12. A missing newline stops parsing and leaves later entries unchanged, and a
		// score that does not parse becomes 0.
		for( int i=0; i<5; i++ ) {

		  int start = end+1;
		  end = text.indexOf("\n",start);
		  if( end==-1 ) break;
		  hiName[i] = text.substring(start,end);

		  start = end;
		  end = text.indexOf("\n",start+1);
		  if( end==-1 ) break;
		  try {
		    hiScore[i] = Integer.parseInt(text.substring(start+1,end));
		  }
		  catch (NumberFormatException e) { hiScore[i] = 0; }

		  hiType[i] = 1;
		}
		// A score of 0 inserts nothing but still saves the table just read.
		setNewScore(0,"");
	  }

	  if(is!=null) is.close();
	  if(connection!=null) connection.close();

	}
	catch( Throwable t ) { System.out.println(t); }

	syncDone = true;
  }

}
