package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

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
        byte[] record = RecordStore.openRecordStore(SaveStore.STORE_NAME, false).getRecord(3);
        assertEquals(6, GameData.fromBytes(record).stage);
    }
}
