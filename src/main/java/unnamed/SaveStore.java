package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Three save slots in one record store, records 1 to 3 for slots 0 to 2. The slots are kept in
 * memory too; one saved without now reaches the record store at the next flush.
 */
public final class SaveStore {

    static final String STORE_NAME = "saves";

    private RecordStore store = null;
    private final byte[][] slots = new byte[3][];
    private final boolean[] changed = new boolean[3];
    private int current = 0;

    public SaveStore() {
        try {
            // Created on the first run. Records are numbered from 1, so slot i is record i + 1.
            store = RecordStore.openRecordStore(STORE_NAME, true);
            for(int i = 0; i < slots.length; i++) {
                if(store.getNumRecords() <= i) {
                    // A record with no data reads back as null, which load takes as no save.
                    store.addRecord(null, 0, 0);
                }
                slots[i] = store.getRecord(i + 1);
            }
        } catch(Exception ex) {
        }
    }

    public synchronized void save(int slot, boolean now) {
        // A copy of the state as it is now; later changes need another save.
        slots[slot] = GameCanvas.sharedState.toBytes();
        changed[slot] = true;
        current = slot;
        if(now) {
            flush();
        }
    }

    /**
     * Writes each slot changed since the last flush.
     */
    public synchronized void flush() {
        for(int i = 0; i < slots.length; i++) {
            if(changed[i]) {
                try {
                    store.setRecord(i + 1, slots[i], 0, slots[i].length);
                    // Cleared only after a good write, so a failed slot is written again at the
                    // next flush.
                    changed[i] = false;
                } catch(Exception ex) {
                }
            }
        }
    }

    public int currentSlot() {
        return current;
    }

    /**
     * Puts the slot's state in GameCanvas.sharedState; false when the slot is empty.
     */
    public boolean load(int slot) {
        if(slots[slot] == null) {
            return false;
        }
        try {
            // sharedState changes only when the bytes parse.
            GameCanvas.sharedState = GameData.fromBytes(slots[slot]);
        } catch(IOException ex) {
            return false;
        }
        return true;
    }
}
