/*
 * Checks how GameCanvas turns keypad codes and touches into latched key flags, and when it drops
 * them. Each test starts in state 4, which no screen reads, so the flags it latches stay put.
 * Afterwards the battle flags are reset and the canvas returns to the menu for later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CanvasTest {

    private GameCanvas canvas;

    /**
     * State 4 is one that no screen reads, so latched flags stay for the test to see.
     */
    @Before
    public void idle() {
        canvas = Host.start();
        GameCanvas.setGameState((byte) 4);
        GameCanvas.clearKeys();
    }

    @After
    public void backToMenu() {
        // Some tests set the battle's state and finished flag; both are put back so a later battle
        // starts on the player's turn.
        canvas.gameScreen.state = 0;
        PlayScreen.finished = false;
        GameCanvas.clearKeys();
        GameCanvas.setGameState((byte) 0);
    }

    @Test
    public void startsWithTheCanvasOnTheMenu() {
        Host.menu();
        assertTrue(Display.getDisplay(GameCanvas.midlet).getCurrent() instanceof GameCanvas);
        assertEquals(0, GameCanvas.gameState);
        assertTrue(GameCanvas.running);
    }

    @Test
    public void keypadCodesSetTheirFlags() {
        int[][] codes = {{50, 4096}, {56, 8192}, {52, 16384}, {54, 32768}, {53, 65536}, {-7, 8388608}};
        for(int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i][0]);
            assertTrue("key " + codes[i][0], GameCanvas.isKeyHeld(codes[i][1]));
        }
        // a release leaves the flags latched while the game is not over
        canvas.keyReleased(50);
        assertTrue(GameCanvas.isKeyHeld(4096));
    }

    @Test
    public void touchZonesPressTheirKeys() {
        // A touch outside the zones latches nothing; each of the other three touches latches one
        // flag.
        canvas.pointerPressed(300, 200);
        assertFalse(GameCanvas.anyKeyHeld());
        canvas.pointerPressed(70, 220);
        assertTrue(GameCanvas.isKeyHeld(8192));
        canvas.pointerPressed(570, 200);
        assertTrue(GameCanvas.isKeyHeld(65536));
        canvas.pointerPressed(70, 300);
        assertTrue(GameCanvas.isKeyHeld(4194304));
    }

    @Test
    public void keysAreIgnoredDuringTheEnemiesTurnUnlessFinished() {
        // An enemies' turn not yet finished drops key presses; once finished, the confirm press is
        // latched so the result can be closed.
        canvas.gameScreen.state = 3;
        canvas.keyPressed(53);
        assertFalse(GameCanvas.anyKeyHeld());
        PlayScreen.finished = true;
        canvas.keyPressed(53);
        assertTrue(GameCanvas.isKeyHeld(65536));
    }
}
