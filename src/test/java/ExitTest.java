/*
 * Checks the exit banner from the title: star raises it (state 13), key 1 returns to the title
 * (state 10), and key 3 ends BlokDown as the current MIDlet.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void starOnTitleOffersExit() {
        GameCanvas game = Phone.start();
        Phone.action(Canvas.FIRE);
        Phone.await("the title", () -> game.gameState == 10 && game.gameTicker > 1);
        Phone.press(Canvas.KEY_STAR);
        Phone.await("the exit banner", () -> game.gameState == 13);
        Phone.press(Canvas.KEY_NUM1);
        Phone.await("the title", () -> game.gameState == 10);
        Phone.press(Canvas.KEY_STAR);
        Phone.await("the exit banner", () -> game.gameState == 13);
        // Sent straight to the canvas, since Phone.press would then wait for two more game ticks.
        game.keyPressed(Canvas.KEY_NUM3);
        Phone.await("the end", () -> MIDletBridge.getCurrentMIDlet() != Phone.blokDown);
    }
}
