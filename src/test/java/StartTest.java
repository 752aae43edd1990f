/*
 * Checks the start: the sync question, then the title with its high-score page. Tests run in name
 * order, so the fresh game still shows state 11 when the first test looks.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void startAsksToSyncThenNoGoesToTitle() {
        GameCanvas game = Phone.start();
        assertEquals("the sync question", 11, game.gameState);
        Phone.action(Canvas.LEFT);
        // Left moves the cursor to yes at x 35, and right takes it back before FIRE.
        assertEquals("cursor on yes", 35, game.cursorX);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        Phone.await("the title", () -> game.gameState == 10);
    }

    @Test
    public void titleShowsFiveNamesWithFiveDigitScoresThenStartsOver() {
        GameCanvas game = Phone.start();
        Phone.enter(10);
        game.gameTicker = 110;
        Phone.await("the high scores", () -> game.gameTicker > 121);
        int[] row = new int[game.width];
        for (int i = 0; i < 5; i++) {
            // Rows lie 8 px apart from y 17, and digits 6 px apart, so 55 + 4 * 6 = 79 is the
            // fifth digit and 85 stays white.
            game.buffer.getRGB(row, 0, game.width, 0, 17 + 8 * i, game.width, 1);
            assertNotEquals("name " + i, 0xffffff, row[39] & 0xffffff);
            assertNotEquals("first digit " + i, 0xffffff, row[55] & 0xffffff);
            assertNotEquals("fifth digit " + i, 0xffffff, row[79] & 0xffffff);
            assertEquals("no sixth digit " + i, 0xffffff, row[85] & 0xffffff);
        }
        // Tick 610 runs the title past its end, and the count starts again below 50.
        game.gameTicker = 610;
        Phone.await("the title over again", () -> game.gameTicker < 50);
        assertEquals(10, game.gameState);
    }
}
