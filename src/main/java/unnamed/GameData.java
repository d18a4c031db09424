package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The state that a save holds: the stage, from 1, and the hit points of the party of three.
 */
public final class GameData {

    public static final int FULL_HP = 30;

    public int stage = 1;
    public int[] hp = {FULL_HP, FULL_HP, FULL_HP};

    /**
     * Replaces the shared state with a new one on stage 1 at full hit points.
     */
    public static void init() {
        GameCanvas.sharedState = new GameData();
    }

    /**
     * Stage, then each hit point, as 4-byte big-endian ints: a party of three gives 16 bytes.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(stage);
            for(int i = 0; i < hp.length; i++) {
                out.writeInt(hp[i]);
            }
        } catch(IOException ex) {
            // a byte array stream does not fail
        }
        return bytes.toByteArray();
    }

    /**
     * Reads what toBytes writes. The party size comes from the new object, and data too short for
     * it throws an EOFException.
     */
    public static GameData fromBytes(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        GameData result = new GameData();
        result.stage = in.readInt();
        for(int i = 0; i < result.hp.length; i++) {
            result.hp[i] = in.readInt();
        }
        return result;
    }
}
