package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in this JVM, in MicroEmulator's headless host, and drives its canvas.
 */
final class Host {

    static GameCanvas canvas = null;

    static synchronized GameCanvas start() {
        if(canvas == null) {
            // Runs once; the MIDlet and its statics are shared by every test class.
            Headless.main(new String[]{"--usesystemclassloader", "unnamed.GameMidlet"});
            // Waits until startApp has put the canvas on the display.
            waitFor(() -> GameCanvas.midlet != null && Display.getDisplay(GameCanvas.midlet).getCurrent() != null);
            canvas = (GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent();
        }
        return canvas;
    }

    /**
     * A fresh menu on screen, as the canvas builds it, with no key latched.
     */
    static MenuScreen menu() {
        start();
        GameCanvas.setGameState((byte) 0);
        // A new MenuScreen resets choice, slot and help, and its SaveStore rereads the record
        // store, so slots not yet flushed are lost.
        canvas.menuScreen = new MenuScreen(canvas);
        GameCanvas.clearKeys();
        return canvas.menuScreen;
    }

    /**
     * Shows a state that paints nothing, since layouts share static arrays, once a paint under way ends.
     */
    static void idle() throws InterruptedException {
        start();
        GameCanvas.setGameState((byte) 4);
        // Nothing signals the end of a paint, so the sleep gives one time to finish.
        Thread.sleep(200);
    }

    /**
     * Presses a key and waits until the screen on show has acted on it and cleared it.
     */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        // Needs a screen that clears the key; one that ignores it makes this time out.
        waitFor(() -> !GameCanvas.anyKeyHeld());
    }

    /**
     * The state that the record store holds for the slot, null while it holds none.
     */
    static GameData stored(int slot) throws Exception {
        // Opens the store again so the check reads what was written, not the slots held in memory.
        byte[] record = RecordStore.openRecordStore(SaveStore.STORE_NAME, false).getRecord(slot + 1);
        return record == null || record.length == 0 ? null : GameData.fromBytes(record);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for at most 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while(!condition.getAsBoolean()) {
            if(System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch(InterruptedException ex) {
                fail("interrupted");
            }
        }
    }
}
