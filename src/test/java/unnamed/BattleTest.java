package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    /**
     * Saves a new party on the stage in the first slot and continues it from the menu.
     */
    private static MenuScreen battle(int stage) {
        MenuScreen menu = Host.menu();
        GameData.init();
        GameCanvas.sharedState.stage = stage;
        menu.saves.save(0, true);
        // Down moves to continue, and fire loads slot 0.
        Host.press(56);
        Host.press(53);
        Host.waitFor(() -> GameCanvas.gameState == 2);
        return menu;
    }

    @Test
    public void stageOneIsWonWithOneFireAndTheSlotHoldsStageTwo() {
        MenuScreen menu = battle(1);
        // Stage 1 has one enemy of 10 and the party deals 18, so one fire wins.
        Host.press(53);
        assertTrue(PlayScreen.finished);
        assertFalse(Host.canvas.gameScreen.isGameOver());
        GameData.init();
        // Reads back what the win saved in memory.
        assertTrue(menu.saves.load(menu.saves.currentSlot()));
        assertEquals(2, GameCanvas.sharedState.stage);
        // Fire on the result returns to the menu.
        Host.press(53);
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void theTargetMovesOverTheLivingEnemiesOnly() {
        // stage 2: two enemies of 15, and one FIRE of the party takes 18
        battle(2);
        // Down moves the target to the second enemy, and fire fells it; the first enemy then
        // strikes.
        Host.press(56);
        Host.press(53);
        Host.waitFor(() -> Host.canvas.gameScreen.state == 0);
        // Up skips the fallen enemy and stays on the one left, so this fire wins.
        Host.press(50);
        Host.press(53);
        assertTrue(PlayScreen.finished);
        assertFalse(Host.canvas.gameScreen.isGameOver());
    }

    @Test
    public void aStageThePartyCannotSurviveEndsTheGame() {
        // Stage 100: five enemies of 505, each hitting for 102, so one enemy turn fells all three.
        MenuScreen menu = battle(100);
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
