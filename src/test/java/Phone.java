import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/*
 * Starts BlokDown in MicroEmulator without a window, as the phone does,
 * and presses its keys. One BlokDown per JVM: the game keeps static state.
 */
class Phone {

    static BlokDown blokDown;
    static GameCanvas game;

    static GameCanvas start() {
        if (game == null) {
            // The system class loader lets this cast and the field reads see the same BlokDown and
            // GameCanvas classes the game runs. The screen is 96 by 65 pixels.
            Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "96", "65", "BlokDown" });
            blokDown = (BlokDown) MIDletBridge.getCurrentMIDlet();
            game = blokDown.gameCanvas;
            // The game opens on the sync question, state 11.
            await("the sync question", () -> game.gameState == 11 && game.gameTicker > 1);
        }
        return game;
    }

    // puts the game in a state and lets the game loop take it up
    static void enter(int state) {
        game.setGameState(state);
        await("state " + state, () -> game.gameState == state && game.gameTicker > 1);
    }

    // plays a level; rows, when given, replace the bottom of its rack (the rest stays outside)
    static void play(int level, String... rows) {
        if (rows.length > 0) {
            String rack = "";
            // A rack is 12 rows of 10 cells. With 3 rows given, 9 rows of "f" go first, making 120
            // characters.
            for (int i = rows.length; i < 12; i++) rack += "ffffffffff";
            for (String row : rows) rack += row;
            // This replaces the level's rack for the rest of the JVM, so later plays of that level
            // get these rows.
            blokDown.rack[level] = rack;
        }
        game.level = level;
        game.setGameState(2);
        // A rack can be won as soon as it loads and leave state 2 before a tick is seen there.
        await("the rack", () -> game.gameState != 2 || game.gameTicker > 1);
    }

    // held while the game loop runs two ticks, so it sees it however busy the machine is
    static void press(int key) {
        game.keyPressed(key);
        for (int i = 0; i < 2; i++) {
            int tick = game.gameTicker;
            await("a tick", () -> game.gameTicker != tick);
        }
        game.keyReleased(key);
        sleep(60);
    }

    static void action(int gameAction) {
        // This turns the game action into this device's key code.
        press(game.getKeyCode(gameAction));
    }

    static void await(String what, BooleanSupplier done) {
        // Each wait fails after 15 s and reports the state the game was in.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); sleep(10)) {
            assertTrue("waited for " + what + ", state " + game.gameState, System.currentTimeMillis() < end);
        }
    }

    // the high-score table as saved: a "score name type" line each
    static String saved() throws Exception {
        // Passing false means the store must already exist, so this throws if the game has not
        // made it. The whole table is record 1.
        RecordStore rs = RecordStore.openRecordStore("clixScores", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        String table = "";
        // These reads throw EOFException if the record holds fewer than five entries.
        for (int i = 0; i < 5; i++) table += in.readInt() + " " + in.readUTF() + " " + in.readInt() + "\n";
        return table;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
