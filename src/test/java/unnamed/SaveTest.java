/*
 * Checks that a save made without flush stays out of the record store until hideNotify, and that a
 * new store reads it back. Also checks that the pause screen's confirm writes the slot only while
 * the menu is active.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    @Test
    public void aSlotSavedLaterReachesTheStoreOnHideNotifyAndLoadsBack() throws Exception {
        MenuScreen menu = Host.menu();
        // Set so that hideNotify saves, which the canvas does only while a game goes on.
        menu.active = true;
        GameData.init();
        GameCanvas.sharedState.stage = 7;
        GameCanvas.sharedState.hp = new int[]{1, 2, 3};
        menu.saves.save(1, false);
        assertEquals(null, Host.stored(1));
        Host.canvas.hideNotify();
        assertEquals(7, Host.stored(1).stage);

        // a new store, as the next start builds it, reads the slot back from the record store
        GameData.init();
        assertTrue(new SaveStore().load(1));
        assertEquals(7, GameCanvas.sharedState.stage);
        assertArrayEquals(new int[]{1, 2, 3}, GameCanvas.sharedState.hp);
    }

    @Test
    public void thePauseScreenSavesOnlyWhileTheMenuIsActive() throws Exception {
        MenuScreen menu = Host.menu();
        Host.press(53);
        Host.waitFor(() -> GameCanvas.gameState == 2);
        GameCanvas.sharedState.stage = 4;
        Host.press(-7);
        assertEquals(3, GameCanvas.gameState);
        Host.press(53);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(4, Host.stored(0).stage);

        // With active cleared, a second pause and confirm must leave the stored stage at 4.
        menu.active = false;
        GameCanvas.sharedState.stage = 5;
        GameCanvas.setGameState((byte) 3);
        Host.press(53);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(4, Host.stored(0).stage);
    }
}
