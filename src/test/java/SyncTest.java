/*
 * Answers yes to the sync question against a server on a free local port. The scores are sent and
 * the server's table is taken, a port with no server leaves the table as it was, and a reply sent
 * in two writes is read whole.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SyncTest {

    static GameCanvas game = Phone.start();

    /**
     * Port 0 lets the system pick an unused port, and the socket is closed so that a server can
     * bind it.
     */
    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    // the game's HTTP goes through this machine's port
    static void answerYes(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        Phone.enter(11);
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.FIRE);
        Phone.await("the transfer", () -> game.gameState == 12 && game.gameTicker > 10);
        // Tick 100 closes the transfer screen so the title comes.
        game.gameTicker = 100;
        Phone.await("the title", () -> game.gameState == 10 && game.gameTicker > 1);
    }

    @Test
    public void yesSendsTheScoresAndTakesTheServersTable() throws Exception {
        int port = freePort();
        ScoreServer.main(new String[] { "" + port });
        // Puts ann at 900 on the server first, so the reply ranks her above the local zed.
        new URL("http://127.0.0.1:" + port + "/cgi-bin/hi_score_j2me.cgi?game=BlokDownN&maxScores=5&score0=900&name0=ann")
            .openStream().close();
        game.scoreList.setNewScore(700, "zed");
        answerYes(port);
        assertEquals("ann", game.scoreList.getName(0));
        assertEquals(700, game.scoreList.getScore(1));
        String table = Phone.saved();
        // After the sync every row has type 1 and none has type 0.
        assertTrue(table, table.startsWith("900 ann 1\n700 zed 1\n") && !table.contains(" 0\n"));
    }

    @Test
    public void failedSyncLeavesTheTable() throws Exception {
        game.scoreList.setNewScore(300, "bob");
        String table = Phone.saved();
        answerYes(freePort());
        assertEquals(table, Phone.saved());
        assertTrue(table, table.contains("300 bob"));
    }

    @Test
    public void aTableThatComesInPartsIsReadWhole() throws Exception {
        int port = freePort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 16);
            OutputStream out = exchange.getResponseBody();
            out.write("cat\n990\n".getBytes());
            out.flush();
            Phone.sleep(300);
            out.write("dan\n980\n".getBytes());
            out.close();
        });
        server.start();
        answerYes(port);
        server.stop(0);
        assertEquals("dan", game.scoreList.getName(1));
    }
}
