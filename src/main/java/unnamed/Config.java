package unnamed;

import javax.microedition.lcdui.Font;

public final class Config {

    public static Font font = null;
    // white text that the menu and play screens draw with
    public static TextLayout text = null;

    /**
     * Call before anything draws; font and text stay null until then.
     */
    public static void init() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        text = new TextLayout(0xFFFFFF, font);
    }
}
