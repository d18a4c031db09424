/*
 * Drives the menu by key presses through new game, continue on an empty slot and the help area's
 * paging. It then calls TextLayout directly to check page size and line wrapping. Those direct
 * tests first switch to an idle state, so the canvas paints no layout while they use the shared
 * arrays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

    @Test
    public void newGameStartsTheBattleOnStageOne() {
        MenuScreen menu = Host.menu();
        GameCanvas.sharedState.stage = 9;
        Host.press(53);
        Host.waitFor(() -> GameCanvas.gameState == 2);
        assertEquals(1, GameCanvas.sharedState.stage);
        assertTrue(menu.active);
        assertEquals(0, Host.canvas.gameScreen.state);
    }

    @Test
    public void continueOnAnEmptySlotStaysOnTheMenu() {
        Host.menu();
        GameData before = GameCanvas.sharedState;
        // Left moves the slot from 0 to 2 and down selects continue; the same sharedState
        // afterwards shows nothing was loaded.
        Host.press(52);
        Host.press(56);
        Host.press(53);
        assertEquals(0, GameCanvas.gameState);
        assertSame(before, GameCanvas.sharedState);
    }

    @Test
    public void helpPagesDownToItsEndAndBack() {
        Host.menu();
        Host.press(56);
        Host.press(56);
        Host.press(53);
        assertEquals(1, TextLayout.count());
        // once drawn, the first page says there is more below only
        Host.waitFor(() -> TextLayout.getScrollState(0) == 2);
        // Pages down while the more-below bit is set, capped at 20 presses so a stuck scroll fails
        // the assert instead of looping on.
        for(int pages = 0; (TextLayout.getScrollState(0) & 2) != 0 && pages < 20; pages++) {
            Host.press(56);
        }
        assertEquals(1, TextLayout.getScrollState(0));
        for(int pages = 0; (TextLayout.getScrollState(0) & 1) != 0 && pages < 20; pages++) {
            Host.press(50);
        }
        // Index 12 of the layout holds the first line shown, back to 0 at the top.
        assertEquals(0, TextLayout.getLayout(0)[12]);
        Host.press(-7);
        assertEquals(0, TextLayout.count());
    }

    @Test
    public void aPageForwardStartsAtTheFirstLineNotShownAndAPageBackReturnsToTheTop() throws InterruptedException {
        Host.idle();
        // one line a number whatever the font, so the page forward is not capped by the end
        int area = TextLayout.addText("1~2~3~4~5~6~7~8~9~10~11~12~13~14~15~16~17~18~19~20~21~22~23~24",
                10, 25, 340, 120, 0, 0, 0, 2050, 0, 2, Config.text, false);
        TextLayout.drawLayout(Image.createImage(360, 360).getGraphics(), area);
        TextLayout.adjustScroll(area, true);
        assertEquals(119 / (Config.font.getHeight() + 2), TextLayout.getLayout(area)[12]);
        TextLayout.adjustScroll(area, false);
        assertEquals(0, TextLayout.getLayout(area)[12]);
        TextLayout.clearAll();
        GameCanvas.setGameState((byte) 0);
    }

    private static String text(short[] line) {
        StringBuffer result = new StringBuffer();
        // A line's characters start at index 2; the asserts below read lines[0][2] as the line
        // count and each line's index 0 as its width.
        for(int i = 2; i < line.length; i++) {
            result.append((char) line[i]);
        }
        return result.toString();
    }

    @Test
    public void textWrapsAtTheWidthAndBreaksAtNewlineAndTilde() throws InterruptedException {
        Host.idle();
        TextLayout layout = new TextLayout(0xFFFFFF, Config.font);
        Graphics g = Image.createImage(360, 360).getGraphics();
        int width = Config.font.charWidth('中');
        // A clip three and a half characters wide fits three, so six characters wrap into two
        // lines of 3 * width.
        g.setClip(0, 0, width * 7 / 2, 360);
        short[][] lines = layout.drawWrapped(g, 0, 0, "中中中中中中", 0);
        assertEquals(2, lines[0][2]);
        assertEquals("中中中", text(lines[1]));
        assertEquals(3 * width, lines[1][0]);

        g.setClip(0, 0, 360, 360);
        lines = layout.drawWrapped(g, 0, 0, "ab~cd\nef", 0);
        assertEquals(3, lines[0][2]);
        assertEquals("cd", text(lines[2]));
        assertEquals("ef", text(lines[3]));
        GameCanvas.setGameState((byte) 0);
    }
}
