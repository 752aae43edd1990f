/*
 * Checks the high-score table: name entry after game over and the row it saves, the bounds of the
 * letters and the cursor, the rank given to new scores, and reading the table back from the
 * clixScores record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScoreTest {

    static GameCanvas game = Phone.start();

    /**
     * Jumps game over (state 5) to tick 45, then waits past tick 51 for the name entry that the
     * tests drive.
     */
    static void gameOver(int score) {
        game.score = score;
        Phone.enter(5);
        game.gameTicker = 45;
        Phone.await("the name entry", () -> game.gameTicker > 51);
    }

    @Test
    public void highScoreTakesANameAndIsSaved() throws Exception {
        gameOver(500);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.await("the sync question", () -> game.gameState == 11);
        // Up on the first letter and down on the second give b9aaa. The trailing 0 is the row
        // type, which SyncTest shows turning to 1 after a sync.
        assertTrue(Phone.saved(), Phone.saved().contains("500 b9aaa 0\n"));
    }

    @Test
    public void nameEntryStaysWithinItsLetters() {
        gameOver(600);
        game.nameTxt[0] = 38;
        Phone.action(Canvas.UP);
        // Letter index 38 is the top and 0 the bottom, and the cursor runs from 0 to 4 over the
        // five letters.
        assertEquals(38, game.nameTxt[0]);
        game.nameTxt[0] = 0;
        Phone.action(Canvas.DOWN);
        assertEquals(0, game.nameTxt[0]);
        Phone.action(Canvas.LEFT);
        assertEquals(0, game.nameCurPos);
        game.nameCurPos = 4;
        Phone.action(Canvas.RIGHT);
        assertEquals(4, game.nameCurPos);
        Phone.action(Canvas.FIRE);
        Phone.await("the sync question", () -> game.gameState == 11);
    }

    @Test
    public void newScoresTakeTheirRankAndZeroChangesNothing() throws Exception {
        ScoreList scores = game.scoreList;
        scores.setNewScore(1000, "one");
        scores.setNewScore(3000, "three");
        scores.setNewScore(2000, "two");
        // An equal score goes below the one already listed, so tie follows two.
        scores.setNewScore(2000, "tie");
        String table = Phone.saved();
        scores.setNewScore(0, "zero");
        assertEquals(table, Phone.saved());
        assertTrue(table, table.startsWith("3000 three 0\n2000 two 0\n2000 tie 0\n1000 one 0\n"));
    }

    @Test
    public void scoresAreReadFromTheRecordStore() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 5; i++) {
            out.writeInt(50 - 10 * i);
            out.writeUTF("kept" + i);
            out.writeInt(1);
        }
        RecordStore rs = RecordStore.openRecordStore("clixScores", false);
        rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        // Building a ScoreList reads record 1, and the asserts find the written rows through
        // game.scoreList.
        new ScoreList();
        assertEquals("kept0", game.scoreList.getName(0));
        assertEquals(50, game.scoreList.getScore(0));
        assertEquals("kept4", game.scoreList.getName(4));
        assertEquals(10, game.scoreList.getScore(4));
    }
}
