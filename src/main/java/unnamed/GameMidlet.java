package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    private GameCanvas canvas = null;

    /**
     * Builds the canvas on the first start only; a start after a pause shows the same canvas again.
     */
    protected void startApp() {
        if(canvas == null) {
            canvas = new GameCanvas(this);
        }
        // Runs on every start, so a resume after a pause puts the canvas back on screen.
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        // This pauses as pauseApp does, then clears running; unconditional is not read.
        canvas.pauseGame();
        GameCanvas.running = false;
    }
}
