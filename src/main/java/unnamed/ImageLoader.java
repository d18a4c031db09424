package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    /**
     * Reads the image "/" + name from the jar, or returns null when it can't be read.
     */
    public static Image load(String name) {
        try {
            // The leading slash names the resource from the root of the jar.
            return Image.createImage("/" + name);
        } catch(Exception ex) {
            return null;
        }
    }
}
