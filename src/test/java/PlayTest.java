/*
 * Checks play on single racks: the start values of a new game, one sprite per block digit with the
 * elevator kept apart, falling, cursor moves and dragging, linking with its score, and the
 * elevator's runs. Given rows fill the bottom of the 12-row rack, and positions read as x = 6 *
 * column and y = 5 * row.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class PlayTest {

    static GameCanvas game = Phone.start();

    @Test
    public void fireOnTitleStartsANewGame() {
        game.score = 99;
        Phone.enter(10);
        Phone.action(Canvas.FIRE);
        Phone.await("the first rack", () -> game.gameState == 2 && game.gameTicker > 1);
        assertEquals(0, game.score);
        assertEquals(2, game.lives);
        assertEquals(0, game.level);
        assertEquals(6, game.spritesInLevel);
        // The clock may have ticked once since the rack came up, hence 30 or 29.
        assertTrue(game.timeLeft == 30 || game.timeLeft == 29);
    }

    @Test
    public void everyRackLoadsWithItsBlocksAndTheElevatorApart() {
        for (int level = 0; level < Phone.blokDown.rack.length; level++) {
            String rack = Phone.blokDown.rack[level];
            int blocks = 0;
            for (int i = 0; i < rack.length(); i++) {
                // Digits 2 to 9 are blocks, 1 is wall and f is outside, and a letter from b to e
                // turns the elevator on.
                if (rack.charAt(i) >= '2' && rack.charAt(i) <= '9') blocks++;
            }
            Phone.play(level);
            assertEquals("rack " + level, blocks, game.spritesInLevel);
            for (int i = 0; i < blocks; i++) assertNotSame("rack " + level, game.elevator, game.sprite[i]);
            assertEquals("rack " + level, rack.matches(".*[b-e].*"), game.elevator.on);
        }
    }

    @Test
    public void blocksFallOntoWallsAndOntoEachOther() {
        Phone.play(42,
            "1200000001",
            "1000000001",
            "1300000001",
            "1000000001",
            "1111111111");
        Sprite two = game.sprite[0], three = game.sprite[1];
        // Rows 7 to 11 are given: the 3 falls from row 9 to row 10 (y 50) above the walls, and the
        // 2 falls from row 7 onto it at y 45.
        Phone.await("the blocks to land", () -> three.y == 50 && two.y == 45);
        Phone.sleep(200);
        assertEquals(50, three.y);
        assertEquals(45, two.y);
    }

    @Test
    public void cursorMovesAndDragsBlocksSideways() {
        Phone.play(42,
            "f100000001",
            "f123000001",
            "f111011111",
            "f111111111");
        Sprite two = game.sprite[0], three = game.sprite[1];
        assertEquals(6, game.cursorX);
        assertEquals(40, game.cursorY);
        Phone.action(Canvas.LEFT); // outside
        Phone.action(Canvas.UP);   // outside
        // Column 0 and row 7 are outside, so both moves fail.
        assertEquals(6, game.cursorX);
        assertEquals(40, game.cursorY);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
        // The cursor is now at column 2, row 9, on the 2, which FIRE takes hold of.
        Phone.action(Canvas.FIRE);
        assertTrue(game.cursorHolding);
        assertEquals(0, game.cursorHoldingIX);
        Phone.action(Canvas.LEFT);  // a wall
        Phone.action(Canvas.RIGHT); // a block
        Phone.action(Canvas.UP);    // held blocks only move sideways
        assertEquals(12, two.x);
        assertEquals(45, two.y);
        Phone.action(Canvas.FIRE);
        assertFalse(game.cursorHolding);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        assertEquals(1, game.cursorHoldingIX);
        Phone.action(Canvas.RIGHT); // over the gap
        // Column 4 has a gap in row 10, so the 3 drops from y 45 to 50, while the 2 stays at x 12.
        assertEquals(24, three.x);
        Phone.await("the block to fall in", () -> three.y == 50 && !three.falling);
        assertEquals(12, two.x);
    }

    @Test
    public void touchingBlocksVanishAndAnEmptyRackIsWon() {
        Phone.play(42,
            "f100000001",
            "f120200001",
            "f111111111");
        game.score = 0;
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        // Moving the held 2 to column 3 puts it beside the other 2, and both vanish for 20,
        // leaving the rack empty and won.
        Phone.action(Canvas.RIGHT);
        Phone.await("the level won", () -> game.gameState == 6);
        assertEquals(20, game.score);
        assertEquals(0, game.spritesLeft);
    }

    @Test
    public void onlyBlocksOfOneKindTouchingSideOrEndLink() {
        game.score = 0;
        Phone.play(42,
            "1000000001",
            "1000300001",
            "1000304001",
            "1220301456",
            "1111111111");
        // Row by row the sprites are 3, 3, 4, 2, 2, 3, 4, 5, 6. The 2s pair and the 3s stack in
        // column 4, while the two 4s meet only at a corner.
        Phone.await("the links to vanish", () -> !game.sprite[5].on);
        assertEquals("a pair 20, three in a row 80", 100, game.score);
        for (int i = 0; i < game.spritesInLevel; i++) {
            assertEquals("block " + i, i == 2 || i > 5, game.sprite[i].on); // the 4s, 5 and 6 stay
        }
        assertEquals(4, game.spritesLeft);
    }

    @Test
    public void elevatorRunsUpAndDownItsShaft() {
        Phone.play(1);
        assertEquals(-1, game.elevator.yDir);
        // On level 1 the elevator starts upward and turns at y 5 and at y 50.
        Phone.await("the turn at the top", () -> game.elevator.yDir == 1);
        assertEquals(5, game.elevator.y);
        Phone.await("the turn at the bottom", () -> game.elevator.yDir == -1);
        assertEquals(50, game.elevator.y);
    }

    @Test
    public void elevatorTurnsAtAWallCarryingItsBlock() {
        Phone.play(42,
            "1000000001",
            "1200000001",
            "1b00000001",
            "1111111111");
        Sprite block = game.sprite[0];
        // The b in row 10 runs sideways between the walls, turning at x 48 (column 8) and at x 6
        // (column 1), and the 2 above it rides along at y 45.
        Phone.await("the turn at the right", () -> game.elevator.xDir == -1);
        assertEquals(48, game.elevator.x);
        assertEquals(48, block.x);
        assertEquals(45, block.y);
        Phone.await("the turn at the left", () -> game.elevator.xDir == 1);
        assertEquals(6, game.elevator.x);
        assertEquals(6, block.x);
    }
}
