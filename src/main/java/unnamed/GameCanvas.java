/*
 * Runs a MIDP full-screen canvas with its own thread that updates and repaints either the menu or
 * the play screen, about every 80 ms. The static gameState byte chooses which one. paint draws the
 * 360x360 game area shifted 140 pixels right, then the side images and the warning image around
 * it. Touches inside fixed rectangles on the side panels become key codes passed to keyPressed.
 * keyPressed turns key codes into bit flags in the static keyMask, which other classes poll
 * through isKeyHeld and anyKeyHeld. Those bits stay set until clearKeys runs, because keyReleased
 * clears them only when the play screen reports game over.
 */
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
    
    /**
     * Selects what run and paint do: 0 is the menu, 1 is a one-frame step that paint turns into 2,
     * 2 is play, and 3 is the paused prompt. Any other value only repaints the side images.
     */
    public static byte gameState = 0;
    
    public MenuScreen menuScreen = null;
    public PlayScreen gameScreen = null;
    
    /**
     * Bits chosen by which key was pressed (keyFlag in keyPressed); keyPressed adds them and
     * clearKeys zeroes them.
     */
    private static int pendingKeys;
    private static int spareKeys;
    /**
     * Action bits read by isKeyHeld and anyKeyHeld. A digit key and the game action for the same
     * direction or fire set the same bit here.
     */
    private static int keyMask;
    public static boolean wasShown = false;

    /**
     * GameData and Config are initialised before the two screens are built. The logical screen is
     * fixed at 360x360, and the update thread starts once both screens exist.
     */
    public GameCanvas(MIDlet app) {
        midlet = app;
        setFullScreenMode(true);
        GameData.init();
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

    public final void run() {
        // The first frame gets a deltaTime near 0, because lastFrameTime starts at the loop's
        // start time.
        long lastFrameTime = System.currentTimeMillis();
        
        while(running) {
            long currentTime = System.currentTimeMillis();
            // An exception from a screen update is swallowed, so the loop keeps running and the
            // frame is still repainted.
            try {
                int deltaTime = (int)(currentTime - lastFrameTime);
                
                switch(gameState) {
                    case 2:
                        gameScreen.update(deltaTime);
                        break;
                        
                    case 0:
                        if(menuScreen != null) {
                            menuScreen.update(deltaTime);
                        }
                        break;
                        
                    case 3: 
                        // paused: continue once the confirm key is pressed
                        if(isKeyHeld(65536)) {
                            // The current slot is saved only while the menu reports itself active.
                            if(menuScreen.active) {
                                menuScreen.saves.save(menuScreen.saves.currentSlot(), true);
                            }
                            gameState = 0;
                            // Clearing keys here stops the same confirm press from also acting in
                            // the menu on the next frame.
                            clearKeys();
                        }
                        break;
                }
            } catch(Exception ex) {
            }
            
            lastFrameTime = currentTime;
            repaint();
            // Waits for the pending paint to finish, so paint time counts toward the frame time
            // measured below.
            serviceRepaints();
            
            // aim for a frame every 80 ms
            long frameTime = System.currentTimeMillis() - currentTime;
            // Example: a frame that took 30 ms sleeps 50 ms; one that took 95 ms gives -15 and
            // sleeps the 1 ms minimum.
            long sleepTime = 80L - frameTime;
            if(sleepTime < 1L) {
                sleepTime = 1L;
            }
            try {
                Thread.sleep(sleepTime);
            } catch(Exception ex) {
            }
        }
        // Reached once running is set false; the MIDlet is then told it is destroyed.
        midlet.notifyDestroyed();
    }

    /**
     * Treats the point as a 1x1 rectangle, so it hits when rx <= px < rx+rw and ry <= py < ry+rh.
     * For the rectangle at x 10 with width 120, px 10 hits and px 130 misses.
     */
    private boolean hitTest(int px, int py, int rx, int ry, int rw, int rh) {
        return px < rx + rw && px + 1 > rx && py < ry + rh && py + 1 > ry;
    }

    /**
     * Rectangles with x below 145 lie on the left panel and those from x 522 on the right panel,
     * outside the game area that paint places at x 140 to 500. Only one of the four directional
     * rectangles can fire per touch because of the else-if chain; the other rectangles are tested
     * independently.
     */
    public final void pointerPressed(int x, int y) {
        if(hitTest(x, y, 10, 62, 120, 59)) {
            // Codes -1 to -5 are not listed in keyPressed's switch, so they take effect only
            // through getGameAction.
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
            keyPressed(KEY_NUM9);
        }
        
        if(hitTest(x, y, 22, 281, 104, 42)) {
            keyPressed(-6);
        }
        
        if(hitTest(x, y, 522, 277, 96, 42)) {
            keyPressed(-7);
        }
    }

    /**
     * Uses the same rectangles as pointerPressed, but keyReleased clears key bits only when the
     * play screen reports game over.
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
            keyReleased(KEY_NUM9);
        }
        
        if(hitTest(x, y, 22, 281, 104, 42)) {
            keyReleased(-6);
        }
        
        if(hitTest(x, y, 522, 277, 96, 42)) {
            keyReleased(-7);
        }
    }

    protected final void paint(Graphics g) {
        // Draws the 360x360 game area 140 pixels to the right, between the left image at x 0 and
        // the right image at x 500.
        g.translate(140, 0);
        
        switch(gameState) {
            case 2:
                if(gameScreen != null) {
                    gameScreen.paint(g);
                }
                break;
                
            case 0:
                if(menuScreen != null) {
                    menuScreen.paint(g);
                }
                break;
                
            // State 1 draws nothing and only switches to play, so the play screen is first painted
            // on the next repaint.
            case 1:
                gameState = 2;
                break;
                
            case 3:
                // Clip and fill use screenWidth and screenHeight, so the prompt covers only the
                // game area and is centred at (180, 180) in translated coordinates.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString(" 按确定继续游戏 ", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
        }
        
        g.translate(-140, 0);
        // Resets the clip to the whole 640x640 surface, so the side images and the warning image
        // at y 360, below the game area, are not cut by a screen's clip.
        g.setClip(0, 0, 640, 640);
        
        g.drawImage(warningImage, 0, 360, 0); 
        g.drawImage(leftImage, 0, 0, 0);
        g.drawImage(rightImage, 500, 0, 0);
    }

    public static void setGameState(byte state) {
        gameState = state;
    }
    
    /**
     * Locks GameCanvas.class like the merge block in keyPressed, so a press cannot be merged
     * halfway through zeroing.
     */
    public static synchronized void clearKeys() {
        spareKeys = keyMask = pendingKeys = 0;
    }

    protected final void keyPressed(int keyCode) {
        // Keys are ignored while the play screen's state is 3, unless PlayScreen.finished is set
        // or there is no play screen.
        if(gameScreen == null || gameScreen.state != 3 || PlayScreen.finished) {
            int actionFlag = 0;
            int keyFlag = 0;
            int gameAction = 0;
            
            // getGameAction may throw for a code it does not accept; gameAction then stays 0, and
            // an unlisted code sets no bits.
            try {
                gameAction = getGameAction(keyCode);
            } catch(Exception ex) {
            }
            
            // map the key code to bit flags; digits 2, 4, 5, 6 and 8 also act as directions and fire
            switch(keyCode) {
                case KEY_STAR:
                    keyFlag = 1024;
                    actionFlag = 1024;
                    break;
                case KEY_NUM0:
                    keyFlag = 1;
                    actionFlag = 1;
                    break;
                case KEY_NUM1:
                    keyFlag = 2;
                    actionFlag = 2;
                    break;
                case KEY_NUM2:
                    keyFlag = 4;
                    actionFlag = 4096;
                    break;
                case KEY_NUM3:
                    keyFlag = 8;
                    actionFlag = 8;
                    break;
                case KEY_NUM4:
                    keyFlag = 16;
                    actionFlag = 16384;
                    break;
                // Example: pressing 5 sets pendingKeys bit 32 and keyMask bit 65536, the same
                // keyMask bit FIRE sets, which the paused state in run waits for.
                case KEY_NUM5:
                    keyFlag = 32;
                    actionFlag = 65536;
                    break;
                case KEY_NUM6:
                    keyFlag = 64;
                    actionFlag = 32768;
                    break;
                case KEY_NUM7:
                    keyFlag = 128;
                    actionFlag = 128;
                    break;
                case KEY_NUM8:
                    keyFlag = 256;
                    actionFlag = 8192;
                    break;
                case KEY_NUM9:
                    keyFlag = 512;
                    actionFlag = 512;
                    break;
                case KEY_POUND:
                    keyFlag = 2048;
                    actionFlag = 2048;
                    break;
                case -6:
                    keyFlag = 4194304;
                    actionFlag = 4194304;
                    break;
                case -7:
                    keyFlag = 8388608;
                    actionFlag = 8388608;
                    break;
                case -8:
                    keyFlag = 16777216;
                    actionFlag = 16777216;
                    break;
                case -11:
                    keyFlag = 2097152;
                    actionFlag = 2097152;
                    break;
                default:
                    // keyFlag is always 0 here, so the game action is used for any key code
                    // not listed above.
                    if(keyFlag == 0 && gameAction != 0) {
                        switch(gameAction) {
                            case UP:
                                keyFlag = 4096;
                                actionFlag = 4096;
                                break;
                            case LEFT:
                                keyFlag = 16384;
                                actionFlag = 16384;
                                break;
                            case RIGHT:
                                keyFlag = 32768;
                                actionFlag = 32768;
                                break;
                            case DOWN:
                                keyFlag = 8192;
                                actionFlag = 8192;
                                break;
                            case FIRE:
                                keyFlag = 65536;
                                actionFlag = 65536;
                                break;
                            case GAME_A:
                                keyFlag = 131072;
                                actionFlag = 131072;
                                break;
                            case GAME_B:
                                keyFlag = 262144;
                                actionFlag = 262144;
                                break;
                            case GAME_C:
                                keyFlag = 524288;
                                actionFlag = 524288;
                                break;
                            case GAME_D:
                                keyFlag = 1048576;
                                actionFlag = 1048576;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
            
            // Bits are only added here; a press never clears another key's bit.
            synchronized(GameCanvas.class) {
                pendingKeys |= keyFlag;
                if(actionFlag != 0) {
                    keyMask |= actionFlag;
                }
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releases are otherwise ignored, so held bits persist until clearKeys, for example when
        // the paused state is confirmed.
        if(gameScreen != null && gameScreen.isGameOver()) {
            clearKeys();
        }
    }

    public static final boolean anyKeyHeld() {
        return keyMask != 0;
    }

    public static final boolean isKeyHeld(int mask) {
        // True if any bit of mask is set. For example, isKeyHeld(65536) is true after 5 or FIRE
        // was pressed and before the next clearKeys.
        return (keyMask & mask) != 0;
    }

    /**
     * Flushes saves only while the menu screen is active; pauseGame does the same.
     */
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

    /**
     * Writes the current slot with the flag true, the same call run makes when leaving the paused
     * state.
     */
    public final void resumeGame() {
        if(menuScreen.active) {
            menuScreen.saves.save(menuScreen.saves.currentSlot(), true);
        }
    }

    /**
     * While wasShown is false, each time the canvas is shown it calls resumeGame.
     */
    protected final void showNotify() {
        if(!wasShown) {
            resumeGame();
        }
    }
}
