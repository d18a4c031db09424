/*
 * Slot 2 saved without flush stays in memory until up wraps the menu to exit and confirm flushes
 * it before stopping the loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitWritesTheSavesAndEndsTheLoop() throws Exception {
        MenuScreen menu = Host.menu();
        GameCanvas.sharedState.stage = 6;
        menu.saves.save(2, false);
        Host.press(50);
        Host.press(53);
        assertFalse(GameCanvas.running);
        assertEquals(6, Host.stored(2).stage);
    }
}
