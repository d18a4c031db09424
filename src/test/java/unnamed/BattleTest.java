package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    @Test
    public void stageOneIsWonWithOneFireAndTheSlotHoldsStageTwo() {
        MenuScreen menu = Host.menu();
        Host.press(53);
        Host.waitFor(() -> GameCanvas.gameState == 2);
        Host.press(53);
        assertTrue(PlayScreen.finished);
        assertFalse(Host.canvas.gameScreen.isGameOver());
        GameData.init();
        assertTrue(menu.saves.load(menu.saves.currentSlot()));
        assertEquals(2, GameCanvas.sharedState.stage);
        Host.press(53);
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void aStageThePartyCannotSurviveEndsTheGame() {
        MenuScreen menu = Host.menu();
        GameData.init();
        GameCanvas.sharedState.stage = 100;
        menu.saves.save(1, true);
        Host.press(54);
        Host.press(56);
        Host.press(53);
        Host.waitFor(() -> GameCanvas.gameState == 2);
        Host.press(53);
        Host.waitFor(() -> Host.canvas.gameScreen.isGameOver());
        assertFalse(menu.active);
        // once the game is over, a key release clears every latched flag
        Host.canvas.keyPressed(49);
        assertTrue(GameCanvas.anyKeyHeld());
        Host.canvas.keyReleased(49);
        assertFalse(GameCanvas.anyKeyHeld());
        Host.press(53);
        assertEquals(0, GameCanvas.gameState);
    }
}
