/*
 * Runs the title menu, acting on the latched key flags once per update. Keys move the item and
 * save-slot choice, or start a battle, load a slot, open the help text as a TextLayout area or end
 * the loop. Starting a game first saves sharedState to the chosen slot and flushes it, which also
 * makes that slot the one later wins save into. It then resets the play screen and switches the
 * canvas state. Paint shows either the help area with its scroll marks, or the item list, the slot
 * and a no-save note.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    private static final String[] ITEMS = {"开始游戏", "继续游戏", "游戏帮助", "退出游戏"};
    private static final String HELP = "菜单~上、下：选择~左、右：选择存档 1 至 3~确定键（5）：执行~~"
            + "战斗~上、下：选择目标~确定键：每个活着的队员对目标造成 6 点伤害，"
            + "然后每个活着的敌人攻击第一个活着的队员~"
            + "打倒全部敌人即胜利：进入下一关，队员恢复体力，记入存档~队员全部倒下即全军覆没~"
            + "右软键：暂停，再按确定键保存并回到菜单~~"
            + "帮助中上、下翻页，确定键或软键关闭";

    // true while a game started from a slot goes on; the pause screen and the canvas save only then
    public boolean active = false;
    public SaveStore saves = new SaveStore();

    private GameCanvas canvas;
    private int choice = 0;
    private int slot = 0;
    /**
     * Set when continue finds the chosen slot empty; any later key clears it, so the note stays
     * until the next press.
     */
    private boolean noSave = false;
    // the help text's TextLayout area, -1 while the help is closed
    private int help = -1;

    public MenuScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Acts on the latched keys once, then clears them.
     */
    public void update(int delta) {
        if(!GameCanvas.anyKeyHeld()) {
            return;
        }
        noSave = false;
        if(help >= 0) {
            // While help is open, up and down scroll it and three other flags close it; every
            // other key is dropped.
            if(GameCanvas.isKeyHeld(4096 | 8192)) {
                TextLayout.adjustScroll(help, GameCanvas.isKeyHeld(8192));
            } else if(GameCanvas.isKeyHeld(65536 | 4194304 | 8388608)) {
                TextLayout.clearAll();
                help = -1;
            }
        } else if(GameCanvas.isKeyHeld(4096)) {
            // Adding length - 1 keeps the sum non-negative before the modulo, so up from the first
            // item gives (0 + 4 - 1) % 4 = 3, the last.
            choice = (choice + ITEMS.length - 1) % ITEMS.length;
        } else if(GameCanvas.isKeyHeld(8192)) {
            choice = (choice + 1) % ITEMS.length;
        } else if(GameCanvas.isKeyHeld(16384)) {
            // The same wrap over three slots: left from slot 0 gives (0 + 2) % 3 = 2.
            slot = (slot + 2) % 3;
        } else if(GameCanvas.isKeyHeld(32768)) {
            slot = (slot + 1) % 3;
        } else if(GameCanvas.isKeyHeld(65536)) {
            act();
        }
        GameCanvas.clearKeys();
    }

    private void act() {
        switch(choice) {
            case 0:
                // Replaces sharedState with a fresh stage 1 party, which startGame then writes
                // over the chosen slot.
                GameData.init();
                startGame();
                break;
            case 1:
                if(saves.load(slot)) {
                    startGame();
                } else {
                    noSave = true;
                }
                break;
            case 2:
                help = TextLayout.addText(HELP, 10, 25, 340, 120, 0, 0, 0, 2050, 0, 2, Config.text, false);
                break;
            case 3:
                saves.flush();
                GameCanvas.running = false;
                break;
        }
    }

    /**
     * Must run after sharedState is set, since both the save and the play screen's start read it.
     */
    private void startGame() {
        saves.save(slot, true);
        active = true;
        canvas.gameScreen.start();
        GameCanvas.setGameState((byte) 1);
    }

    public void paint(Graphics g) {
        int width = GameCanvas.screenWidth;
        g.setClip(0, 0, width, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, width, GameCanvas.screenHeight);
        if(help >= 0) {
            TextLayout.drawLayout(g, help);
            // drawLayout leaves the clip on the text area, and the marks stand outside it
            g.setClip(0, 0, width, GameCanvas.screenHeight);
            g.setColor(0xFFFFFF);
            int scroll = TextLayout.getScrollState(help);
            if((scroll & 1) != 0) {
                g.drawString("▲", width / 2, 5, Graphics.TOP | Graphics.HCENTER);
            }
            if((scroll & 2) != 0) {
                g.drawString("▼", width / 2, 150, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        for(int i = 0; i < ITEMS.length; i++) {
            drawLine(g, 90 + 40 * i, i == choice ? "> " + ITEMS[i] + " <" : ITEMS[i]);
        }
        drawLine(g, 260, "< 存档 " + (slot + 1) + " >");
        if(noSave) {
            drawLine(g, 300, "没有存档");
        }
    }

    /**
     * Centres the text in a 40 high band across the game area.
     */
    private static void drawLine(Graphics g, int y, String text) {
        g.setClip(0, y, GameCanvas.screenWidth, 40);
        Config.text.drawWrapped(g, GameCanvas.screenWidth / 2, 20, text, 1025);
    }
}
