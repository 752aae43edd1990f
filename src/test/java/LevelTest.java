/*
 * Plays levels to their end. A clock that runs out costs a life and replays the level, or ends at
 * the title when no lives are left. A won level turns its time into score, the last level leads to
 * the end page, and the star options continue, restart or quit.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelTest {

    static GameCanvas game = Phone.start();

    // skips the rest of a banner's 50 ticks
    static void skipBanner(int state) {
        Phone.await("state " + state, () -> game.gameState == state && game.gameTicker > 1);
        // Tick 45 leaves five of the 50 ticks, so the banner still ends and hands on to the next
        // state by itself.
        game.gameTicker = 45;
    }

    @Test
    public void clockRunsOutIntoLivesThenGameOver() {
        game.score = 0;
        game.lives = 1;
        Phone.play(3);
        game.timeLeft = 3;
        Phone.await("the clock to blink", () -> !game.timerLeftFF);
        long start = System.currentTimeMillis();
        Phone.await("a second", () -> game.timeLeft == 2);
        Phone.await("a second", () -> game.timeLeft == 1);
        // Only the step from 2 to 1 surely takes a whole second after start, and 900 ms leaves 100
        // ms of slack.
        assertTrue(System.currentTimeMillis() - start >= 900);
        skipBanner(3);
        skipBanner(4);
        Phone.await("the same level again", () -> game.gameState == 2 && game.gameTicker > 1);
        assertEquals(3, game.level);
        assertEquals(0, game.lives);
        assertEquals(60, game.timeLeft);
        // One second left runs out again at once, and with no lives left the same two banners now
        // lead to the title.
        game.timeLeft = 1;
        skipBanner(3);
        skipBanner(4);
        Phone.await("the title", () -> game.gameState == 10);
    }

    @Test
    public void wonLevelTurnsTimeIntoScoreAndGoesOn() {
        game.score = 0;
        Phone.play(36,
            "1000000001",
            "1220000001",
            "1111111111");
        Phone.await("the next level", () -> game.gameState == 2 && game.gameTicker > 1);
        assertEquals(37, game.level);
        // A 60 s clock makes 60 / 3 = 20 steps of 15, so the score is 20 + 300 = 320.
        assertEquals("20 for the pair, 15 for each 3 s of 60", 20 + 20 * 15, game.score);
        assertEquals(60, game.timeLeft);
    }

    @Test
    public void lastLevelWonEndsTheGame() {
        game.score = 0;
        Phone.play(42,
            "1000000001",
            "1220000001",
            "1111111111");
        // Winning level 42 passes the level-won banner (state 6) on to the end page (state 14),
        // and FIRE there gives game over (state 5).
        skipBanner(6);
        Phone.await("the end page", () -> game.gameState == 14 && game.gameTicker > 1);
        Phone.action(Canvas.FIRE);
        Phone.await("game over", () -> game.gameState == 5);
    }

    @Test
    public void optionsContinueRestartOrQuit() {
        Phone.play(0);
        Phone.action(Canvas.RIGHT);
        assertEquals(36, game.cursorX);
        Phone.press(Canvas.KEY_STAR);
        Phone.await("the options", () -> game.gameState == 7);
        game.timeLeft = 12;
        Phone.press(Canvas.KEY_NUM1);
        Phone.await("play again", () -> game.gameState == 2);
        assertEquals("the rack as it was", 36, game.cursorX);
        Phone.press(Canvas.KEY_STAR);
        Phone.await("the options", () -> game.gameState == 7);
        game.timeLeft = 12;
        Phone.press(Canvas.KEY_NUM7);
        // Key 7 lays the rack out anew, with the cursor back at 30, yet it keeps the 12 s set just
        // before.
        Phone.await("the rack again", () -> game.gameState == 2 && game.cursorX == 30);
        assertEquals("the clock kept", 12, game.timeLeft);
        Phone.press(Canvas.KEY_STAR);
        Phone.await("the options", () -> game.gameState == 7);
        Phone.press(Canvas.KEY_NUM9);
        Phone.await("the title", () -> game.gameState == 10);
    }
}
