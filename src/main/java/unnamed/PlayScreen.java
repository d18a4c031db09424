/*
 * Runs a turn-based battle on GameCanvas.sharedState. Start builds the stage's enemies, and update
 * acts on one latched key per call on the player's turn. After a fire, the enemies' turn waits
 * until the summed deltas reach 500 before striking. The living helper picks both the enemy target
 * and the member each enemy hits. A win raises the stage, heals the party and saves it to the
 * current slot without flushing; a loss clears the menu's active flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The battle: the party of three on the right against one to five enemies on the left.
 * State 0 is the player's turn, state 3 the enemies' turn and the result once finished.
 */
public final class PlayScreen implements PoseTable {

    public static boolean finished = false;
    public int state = 0;

    private GameCanvas canvas;
    private int[] enemies = new int[0];
    private int target = 0;
    private int waited = 0;

    public PlayScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Sets up the enemies of the stage in GameCanvas.sharedState.
     */
    public void start() {
        int stage = GameCanvas.sharedState.stage;
        // Enemy count cycles 1 to 5 with the stage and hit points grow by 5: stage 7 gives 6 % 5 +
        // 1 = 2 enemies of 10 + 30 = 40.
        enemies = new int[(stage - 1) % 5 + 1];
        for(int i = 0; i < enemies.length; i++) {
            enemies[i] = 10 + 5 * (stage - 1);
        }
        target = 0;
        waited = 0;
        state = 0;
        finished = false;
    }

    public boolean isGameOver() {
        return finished && living(GameCanvas.sharedState.hp, -1, 1) < 0;
    }

    /**
     * The first index after start, stepping by step and wrapping round, whose hit points are
     * above 0; start itself comes last. -1 when none is.
     */
    private static int living(int[] hp, int start, int step) {
        int n = hp.length;
        for(int i = 1; i <= n; i++) {
            // Java's % keeps the sign of a negative left side, so n is added before a second
            // modulo: start 0, step -1, n 2 gives (-1 % 2 + 2) % 2 = 1.
            int index = ((start + step * i) % n + n) % n;
            if(hp[index] > 0) {
                return index;
            }
        }
        return -1;
    }

    public void update(int delta) {
        GameData data = GameCanvas.sharedState;
        // Checked before state, since a win leaves state at 3 and the enemies' turn must not run
        // on it.
        if(finished) {
            if(GameCanvas.isKeyHeld(65536)) {
                finished = false;
                state = 0;
                GameCanvas.setGameState((byte) 0);
                GameCanvas.clearKeys();
            }
        } else if(state == 3) {
            waited += delta;
            if(waited >= 500) {
                waited = 0;
                for(int i = 0; i < enemies.length; i++) {
                    // Looked up again for each enemy, so once an attack drops a member the next
                    // enemy hits the one after; stage 100's five enemies deal 102 each and drop
                    // all three members of 30.
                    int member = living(data.hp, -1, 1);
                    if(enemies[i] > 0 && member >= 0) {
                        data.hp[member] -= 2 + data.stage;
                    }
                }
                if(living(data.hp, -1, 1) < 0) {
                    finished = true;
                    canvas.menuScreen.active = false;
                } else {
                    state = 0;
                }
                GameCanvas.clearKeys();
            }
        } else if(GameCanvas.isKeyHeld(8388608)) {
            GameCanvas.setGameState((byte) 3);
            GameCanvas.clearKeys();
        } else if(GameCanvas.isKeyHeld(4096 | 8192)) {
            target = living(enemies, target, GameCanvas.isKeyHeld(4096) ? -1 : 1);
            GameCanvas.clearKeys();
        } else if(GameCanvas.isKeyHeld(65536)) {
            // Each living member takes 6 off the target, so a full party deals 18: enough for
            // stage 1's 10, and a stage 2 enemy of 15 falls in one fire.
            for(int i = 0; i < data.hp.length; i++) {
                if(data.hp[i] > 0) {
                    enemies[target] -= 6;
                }
            }
            state = 3;
            if(living(enemies, -1, 1) < 0) {
                finished = true;
                data.stage++;
                for(int i = 0; i < data.hp.length; i++) {
                    data.hp[i] = GameData.FULL_HP;
                }
                canvas.menuScreen.saves.save(canvas.menuScreen.saves.currentSlot(), false);
            } else {
                // Starting at target - 1 checks the old target first, so the mark only moves when
                // that enemy has fallen.
                target = living(enemies, target - 1, 1);
            }
            GameCanvas.clearKeys();
        }
    }

    public void paint(Graphics g) {
        int width = GameCanvas.screenWidth;
        GameData data = GameCanvas.sharedState;
        g.setClip(0, 0, width, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, width, GameCanvas.screenHeight);
        g.setFont(Config.font);
        g.setColor(0xFFFFFF);
        g.drawString("第 " + data.stage + " 关", width / 2, 10, Graphics.TOP | Graphics.HCENTER);
        // Tables are picked by count - 1 and hold an x, y pair per entity, read at i * 2 and i * 2
        // + 1.
        short[] enemyPoints = poses[enemies.length - 1];
        drawSide(g, enemyPoints, enemies, 0xCC3333);
        drawSide(g, defaultPoses[data.hp.length - 1], data.hp, 0x3399FF);
        if(state == 0) {
            // the target mark, above the chosen enemy
            int x = enemyPoints[target * 2];
            int y = enemyPoints[target * 2 + 1];
            g.setColor(0xFFFF00);
            g.fillTriangle(x - 6, y - 24, x + 6, y - 24, x, y - 16);
        }
        if(finished) {
            g.setClip(0, 295, width, 60);
            Config.text.drawWrapped(g, width / 2, 30, isGameOver() ? "全军覆没" : "胜利", 1025);
        }
    }

    /**
     * Draws a square at each point with its hit points below, grey once down.
     */
    private static void drawSide(Graphics g, short[] points, int[] hp, int color) {
        for(int i = 0; i < hp.length; i++) {
            int x = points[i * 2];
            int y = points[i * 2 + 1];
            g.setColor(hp[i] > 0 ? color : 0x555555);
            g.fillRect(x - 10, y - 10, 20, 20);
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(Math.max(hp[i], 0)), x, y + 12, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
