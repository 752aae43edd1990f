import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SyncTest {

    static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        Phone.await("the sync question", () -> game.gameState == 11);
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    static void answerYes() {
        Phone.enter(11);
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.FIRE);
        Phone.await("the transfer", () -> game.gameState == 12 && game.gameTicker > 10);
        game.gameTicker = 100;
        Phone.await("the title", () -> game.gameState == 10);
    }

    @Test
    public void yesSendsTheScoresAndTakesTheServersTable() throws Exception {
        int port = freePort();
        ScoreServer.main(new String[] { "" + port });
        new URL("http://127.0.0.1:" + port + "/cgi-bin/hi_score_j2me.cgi?game=BlokDownN&maxScores=5&score0=900&name0=ann")
            .openStream().close();
        game.scoreList.setNewScore(700, "zed");
        System.setProperty("http.proxyPort", "" + port);
        answerYes();
        assertEquals("ann", game.scoreList.getName(0));
        assertEquals(700, game.scoreList.getScore(1));
        String table = Phone.saved();
        assertTrue(table, table.startsWith("900 ann 1\n700 zed 1\n") && !table.contains(" 0\n"));
    }

    @Test
    public void failedSyncLeavesTheTable() throws Exception {
        game.scoreList.setNewScore(300, "bob");
        String table = Phone.saved();
        System.setProperty("http.proxyPort", "" + freePort());
        answerYes();
        assertEquals(table, Phone.saved());
        assertTrue(table, table.contains("300 bob"));
    }
}
