package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static MIDlet midlet = null;
    public static boolean running = true;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static GameData sharedState = null;
    public Vector items = new Vector();
    
    private Image warningImage;
    private Image leftImage;
    private Image rightImage;
    
    public static byte gameState = 0;
    
    public MenuScreen menuScreen = null;
    public PlayScreen gameScreen = null;
    
    private static int pendingKeys;
    private static int spareKeys;
    private static int keyMask;
    public static boolean wasShown = false;

    /**
     * Sets the shared state and configuration before the screens are built, since the menu and
     * play screens receive this canvas. The update thread starts before the side images load, so
     * paint may run while they are still null.
     */
    public GameCanvas(MIDlet app) {
        midlet = app;
        setFullScreenMode(true);
        GameData.init();
        // The game area is fixed at 360 by 360 whatever the real display size, and paint shifts it
        // 140 pixels right inside a 640 wide frame.
        screenWidth = 360;
        screenHeight = 360;
        Config.init();
        gameState = 0;
        menuScreen = new MenuScreen(this);
        gameScreen = new PlayScreen(this);
        new Thread(this).start();
        
        leftImage = ImageLoader.load("ls.png");
        rightImage = ImageLoader.load("rs.png");
        warningImage = ImageLoader.load("warning.png");
    }

    /**
     * Runs until running turns false, then ends the MIDlet. Each pass updates the current state,
     * repaints and waits for the repaint before sleeping.
     */
    public final void run() {
        long lastFrameTime = System.currentTimeMillis();
        
        while(running) {
            long currentTime = System.currentTimeMillis();
            try {
                // Elapsed milliseconds since the previous pass, so about 80 when the loop keeps
                // pace; the first pass sees a value near 0.
                int deltaTime = (int)(currentTime - lastFrameTime);
                
                GameCanvas self = this;
                switch(gameState) {
                    case 2:
                        // State 2 has no null check, unlike state 0, so the loop depends on
                        // gameScreen being built before the thread starts.
                        self.gameScreen.update(deltaTime);
                        break;
                        
                    case 0:
                        if(self.menuScreen != null) {
                            self.menuScreen.update(deltaTime);
                        }
                        break;
                        
                    case 3: 
                        // paused: continue once the confirm key is pressed
                        if(isKeyHeld(65536)) {
                            if(self.menuScreen.active) {
                                // Saves into the current slot before returning to the menu, but
                                // only while the menu is active.
                                self.menuScreen.saves.save(self.menuScreen.saves.currentSlot(), true);
                            }
                            gameState = 0;
                            // Clears the flags so the same confirm press does not reach the menu
                            // as a new press.
                            clearKeys();
                        }
                        break;
                }
            } catch(Exception ex) {
            }
            
            // Counts from the start of this pass, so the next delta includes repaint and sleep
            // time.
            lastFrameTime = currentTime;
            repaint();
            serviceRepaints();
            
            // aim for a frame every 80 ms
            long frameTime = System.currentTimeMillis() - currentTime;
            // Example: a 30 ms pass sleeps 50 ms. A pass over 80 ms still sleeps 1 ms so other
            // threads get time.
            long sleepTime = 80L - frameTime;
            if(sleepTime < 1L) {
                sleepTime = 1L;
            }
            try {
                Thread.sleep(sleepTime);
            } catch(Exception ex) {
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * Treats the point as a 1 by 1 pixel and checks overlap with the rectangle: x must lie in rx
     * to rx+rw-1, y in ry to ry+rh-1.
     */
    private boolean hitTest(int px, int py, int rx, int ry, int rw, int rh) {
        return px < rx + rw && px + 1 > rx && py < ry + rh && py + 1 > ry;
    }

    /**
     * Screen touch areas act as keys. The four directional areas are exclusive, while the other
     * zones are tested on their own. The coordinates are in the 640 wide frame, not the shifted
     * game area.
     */
    public final void pointerPressed(int x, int y) {
        if(hitTest(x, y, 10, 62, 120, 59)) {
            keyPressed(-1);
        } else if(hitTest(x, y, 5, 118, 49, 67)) {
            keyPressed(-3);
        } else if(hitTest(x, y, 29, 179, 87, 85)) {
            keyPressed(-2);
        } else if(hitTest(x, y, 93, 102, 52, 84)) {
            keyPressed(-4);
        }
        
        if(hitTest(x, y, 538, 173, 69, 67)) {
            keyPressed(-5);
        }
        
        if(hitTest(x, y, 540, 69, 60, 51)) {
            keyPressed(57);
        }
        
        if(hitTest(x, y, 22, 281, 104, 42)) {
            keyPressed(-6);
        }
        
        if(hitTest(x, y, 522, 277, 96, 42)) {
            keyPressed(-7);
        }
    }

    /**
     * Mirrors pointerPressed with the same rectangles, so a release outside the zone of its press
     * sends no matching key release.
     */
    public final void pointerReleased(int x, int y) {
        if(hitTest(x, y, 10, 62, 120, 59)) {
            keyReleased(-1);
        } else if(hitTest(x, y, 5, 118, 49, 67)) {
            keyReleased(-3);
        } else if(hitTest(x, y, 29, 179, 87, 85)) {
            keyReleased(-2);
        } else if(hitTest(x, y, 93, 102, 52, 84)) {
            keyReleased(-4);
        }
        
        if(hitTest(x, y, 538, 173, 69, 67)) {
            keyReleased(-5);
        }
        
        if(hitTest(x, y, 540, 69, 60, 51)) {
            keyReleased(57);
        }
        
        if(hitTest(x, y, 22, 281, 104, 42)) {
            keyReleased(-6);
        }
        
        if(hitTest(x, y, 522, 277, 96, 42)) {
            keyReleased(-7);
        }
    }

    protected final void paint(Graphics g) {
        // Moves the 360 wide game area to the middle of the frame, between the left and right side
        // images.
        g.translate(140, 0);
        
        GameCanvas self = this;
        switch(gameState) {
            case 2:
                if(self.gameScreen != null) {
                    self.gameScreen.paint(g);
                }
                break;
                
            case 0:
                if(self.menuScreen != null) {
                    self.menuScreen.paint(g);
                }
                break;
                
            case 1:
                // State 1 is only a transition: it draws nothing and becomes state 2 on the next
                // paint.
                self.gameState = 2;
                break;
                
            case 3:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString(" 按确定继续游戏 ", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
        }
        
        g.translate(-140, 0);
        // Undoes the shift and widens the clip so the side images and warning image can be drawn
        // outside the game area.
        g.setClip(0, 0, 640, 640);
        
        g.drawImage(warningImage, 0, 360, 0); 
        g.drawImage(leftImage, 0, 0, 0);
        g.drawImage(rightImage, 500, 0, 0);
    }

    public static void setGameState(byte state) {
        gameState = state;
    }
    
    public static synchronized void clearKeys() {
        // Resets all three key stores together, so no pending or held flag survives a state
        // change.
        spareKeys = keyMask = pendingKeys = 0;
    }

    protected final void keyPressed(int keyCode) {
        // While the play screen is in state 3 keys are ignored, unless PlayScreen.finished is set.
        if(gameScreen == null || gameScreen.state != 3 || PlayScreen.finished) {
            int keyPressed = 0;
            int keyReleased = 0;
            int gameAction = 0;
            
            try {
                // Some devices throw for unknown key codes, so the game action stays 0 and only
                // the explicit codes below map.
                gameAction = getGameAction(keyCode);
            } catch(Exception ex) {
            }
            
            // map the key code to bit flags; digits 2, 4, 5, 6 and 8 also act as directions and fire
            switch(keyCode) {
                case 42:
                    keyReleased = 1024;
                    keyPressed = 1024;
                    break;
                case 48:
                    keyReleased = 1;
                    keyPressed = 1;
                    break;
                case 49:
                    keyReleased = 2;
                    keyPressed = 2;
                    break;
                case 50:
                    keyReleased = 4;
                    // Digit keys record a per-key flag in pendingKeys, but 2, 4, 5, 6 and 8 set
                    // the direction or fire flag in keyMask, so they match UP, LEFT, FIRE, RIGHT
                    // and DOWN.
                    keyPressed = 4096;
                    break;
                case 51:
                    keyReleased = 8;
                    keyPressed = 8;
                    break;
                case 52:
                    keyReleased = 16;
                    keyPressed = 16384;
                    break;
                case 53:
                    keyReleased = 32;
                    keyPressed = 65536;
                    break;
                case 54:
                    keyReleased = 64;
                    keyPressed = 32768;
                    break;
                case 55:
                    keyReleased = 128;
                    keyPressed = 128;
                    break;
                case 56:
                    keyReleased = 256;
                    keyPressed = 8192;
                    break;
                case 57:
                    keyReleased = 512;
                    keyPressed = 512;
                    break;
                case 35:
                    keyReleased = 2048;
                    keyPressed = 2048;
                    break;
                case -6:
                    keyReleased = 4194304;
                    keyPressed = 4194304;
                    break;
                case -7:
                    keyReleased = 8388608;
                    keyPressed = 8388608;
                    break;
                case -8:
                    keyReleased = 16777216;
                    keyPressed = 16777216;
                    break;
                case -11:
                    keyReleased = 2097152;
                    keyPressed = 2097152;
                    break;
                default:
                    // keyReleased is always 0 here, so the game action is used for any key code
                    // not listed above.
                    if(keyReleased == 0 && gameAction != 0) {
                        switch(gameAction) {
                            case UP:
                                keyReleased = 4096;
                                keyPressed = 4096;
                                break;
                            case LEFT:
                                keyReleased = 16384;
                                keyPressed = 16384;
                                break;
                            case RIGHT:
                                keyReleased = 32768;
                                keyPressed = 32768;
                                break;
                            case DOWN:
                                keyReleased = 8192;
                                keyPressed = 8192;
                                break;
                            case FIRE:
                                keyReleased = 65536;
                                keyPressed = 65536;
                                break;
                            case GAME_A:
                                keyReleased = 131072;
                                keyPressed = 131072;
                                break;
                            case GAME_B:
                                keyReleased = 262144;
                                keyPressed = 262144;
                                break;
                            case GAME_C:
                                keyReleased = 524288;
                                keyPressed = 524288;
                                break;
                            case GAME_D:
                                keyReleased = 1048576;
                                keyPressed = 1048576;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
            
            // Flags only ever accumulate. A physical key release does not clear them; only
            // clearKeys does.
            synchronized(GameCanvas.class) {
                pendingKeys |= keyReleased;
                if(keyPressed != 0) {
                    keyMask |= keyPressed;
                }
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releasing a key clears all flags only after game over; otherwise held flags stay set.
        if(gameScreen != null && gameScreen.isGameOver()) {
            clearKeys();
        }
    }

    public static final boolean anyKeyHeld() {
        return keyMask != 0;
    }

    public static final boolean isKeyHeld(int mask) {
        return (keyMask & mask) != 0;
    }

    public final void hideNotify() {
        if(menuScreen.active) {
            menuScreen.saves.flush();
        }
    }

    public final void pauseGame() {
        if(menuScreen.active) {
            menuScreen.saves.flush();
        }
    }

    public final void resumeGame() {
        if(menuScreen.active) {
            menuScreen.saves.save(menuScreen.saves.currentSlot(), true);
        }
    }

    protected final void showNotify() {
        // Resumes only while wasShown is false, and nothing in this class sets it.
        if(!wasShown) {
            resumeGame();
        }
    }
}
