/*
 * Word-wraps strings into lines with a MIDP Font and draws them one character at a time inside a
 * clip rectangle, caching each instance's laid-out text. layoutText writes its result into static
 * arrays shared by all instances, so callers read them straight after it, before another layout
 * overwrites them. renderLines copies those arrays into a short[][] layout and caches it under the
 * text. A second, static registry keeps parallel vectors of text, owning TextLayout and a 17-entry
 * settings array per index. addText fills an entry, drawLayout draws it with optional timed
 * scrolling, and getScrollState and adjustScroll page through it using the cached layout that
 * drawLayout creates.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

    private int color;
    private Font font = null;
    
    /**
     * Per-line results of the last layoutText: width, height and the end offset of the line in
     * charBuffer. The array sizes cap a layout at 256 lines.
     */
    private static short[] lineWidths = new short[256];
    private static short[] lineHeights = new short[256];
    private static short[] lineEnds = new short[256];
    private static int lineCount;
    /**
     * Characters kept by the last layoutText, newlines excluded, at most 2048. Each line is the
     * consecutive slice ending at its lineEnds entry.
     */
    private static short[] charBuffer = new short[2048];
    private static int bufferPos;
    
    private static boolean breakAnywhere = true;
    
    /**
     * Maps a text string to its layout from renderLines. Row 0 holds maxWidth, totalHeight,
     * lineCount, the layout width and the clip height; each further row holds one line's width,
     * height and characters.
     */
    private Hashtable cache = new Hashtable();
    /**
     * Parallel vectors indexed by the value addText returns.
     */
    private static Vector layouts = new Vector();
    private static Vector texts = new Vector();
    private static Vector owners = new Vector();

    public TextLayout(int color, Font font) {
        this.color = color;
        this.font = font;
    }

    /**
     * trimAmount removes the characters appended after the chosen break, so they are laid out
     * again on the next line.
     */
    private static void addLine(int width, int height, int trimAmount) {
        bufferPos -= trimAmount;
        lineEnds[lineCount] = (short) bufferPos;
        lineWidths[lineCount] = (short) width;
        lineHeights[lineCount] = (short) height;
        lineCount++;
    }

    /**
     * Fills the static line arrays for text at maxWidth. A text that is empty or ends in a newline
     * adds no trailing empty line, because the final check returns when lineWidth is 0.
     */
    private void layoutText(String text, int maxWidth) {
        lineCount = 0;
        bufferPos = 0;
        
        int breakPos = 0;
        int breakWidth = 0;
        int breakHeight = 0;
        int breakTrim = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int i = 0;
        
        int textLen = text.length();
        
        while (true) {
            while (i < textLen) {
                char ch = text.charAt(i);
                boolean isSpace = ch == ' ' || ch == '、';
                boolean isNewline = ch == '\n' || ch == '~';
                
                // With breakAnywhere on, every character is a break point, so text without spaces
                // still wraps.
                if (isSpace || isNewline || breakAnywhere) {
                    // Overflow is noticed only at the character after the one that crossed
                    // maxWidth, and that crossing character moves to the next line. Example:
                    // maxWidth 30 and 12-pixel characters abcd. At d the width is 36, and the last
                    // break was at c with width 24 and trim 1, so the line is ab at width 24 and
                    // scanning resumes at c.
                    if (lineWidth >= maxWidth) {
                        if (breakWidth != 0) {
                            addLine(breakWidth, breakHeight, breakTrim);
                            // Resumes scanning at the last break; with breakAnywhere the position
                            // steps back one because i++ follows.
                            i = breakAnywhere ? breakPos - 1 : breakPos;
                        } else {
                            // Reached when there is no earlier break with width, that is when the
                            // line's first character alone already reaches maxWidth; the line is
                            // emitted as it stands.
                            addLine(lineWidth, lineHeight, 0);
                            breakPos = breakAnywhere ? i - 1 : i;
                        }
                        breakWidth = breakHeight = breakTrim = lineWidth = lineHeight = 0;
                        // a line break does not add the current character
                        i++;
                        continue;
                    }
                    // Records the position before this character is added, so breakTrim counts the
                    // characters appended after it.
                    breakPos = i;
                    breakWidth = lineWidth;
                    breakHeight = lineHeight;
                    breakTrim = 0;
                }
                
                if (isNewline) {
                    // An empty line still takes the font height plus 2, so blank lines keep their
                    // spacing.
                    if (lineHeight == 0) {
                        lineHeight = font.getHeight() + 2;
                    }
                    addLine(lineWidth, lineHeight, 0);
                    breakPos = i;
                    breakWidth = breakHeight = breakTrim = lineWidth = lineHeight = 0;
                } else {
                    int charWidth = font.charWidth(ch);
                    int charHeight = font.getHeight() + 2;
                    lineWidth += charWidth;
                    lineHeight = Math.max(lineHeight, charHeight);
                    charBuffer[bufferPos++] = (short) ch;
                    breakTrim++;
                }
                
                i++;
            }
            
            // Trailing content of zero width adds no line.
            if (lineWidth <= 0) {
                return;
            }
            if (lineWidth < maxWidth) {
                break;
            }
            if (breakWidth == 0) {
                addLine(lineWidth, lineHeight, 0);
                return;
            }
            // the last line is too wide: break it and lay out the rest again
            addLine(breakWidth, breakHeight, breakTrim);
            // Unlike the overflow path above, i is not stepped back here, because no i++ runs
            // before the inner loop resumes at breakPos.
            i = breakPos;
            breakWidth = breakHeight = breakTrim = lineWidth = lineHeight = 0;
        }
        addLine(lineWidth, lineHeight, 0);
    }

    /**
     * Lays the text out to the caller's clip width and centres it both ways on (x, y) relative to
     * the clip origin, through anchor 1025, which is 1024 | 1.
     */
    public final short[][] drawWrapped(Graphics g, int x, int y, String text, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        return renderLines(g, x, y, text, 1025, clipX, clipY, clipWidth, clipHeight, 0, 0);
    }

    private short[][] getCachedLayout(String text) {
        return (short[][]) cache.get(text);
    }

    private short[][] renderLines(Graphics g, int x, int y, String text, int anchor, 
                                   int clipX, int clipY, int clipWidth, int clipHeight, 
                                   int charSpacing, int startLine) {
        if (text == null) {
            return null;
        }
        
        g.setColor(color);
        g.setFont(font);
        
        // A cached layout is reused only for the same clip width; any other width lays the text
        // out again and replaces the cache entry.
        short[][] layoutData = getCachedLayout(text);
        if (layoutData != null) {
            int cachedWidth = layoutData[0][3] & 0xFFFF;
            if (cachedWidth != clipWidth) {
                layoutData = null;
            }
        }
        
        if (layoutData == null) {
            layoutText(text, clipWidth);
            
            int maxWidth = 0;
            int totalHeight = 0;
            
            int totalChars = 0;
            for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
                int lineEnd = lineEnds[lineIndex] & 0xFFFF;
                int lineStart = lineIndex > 0 ? (lineEnds[lineIndex - 1] & 0xFFFF) : 0;
                int charsInLine = lineEnd - lineStart;
                
                int lineHeight = lineHeights[lineIndex] & 0xFFFF;
                maxWidth = Math.max(maxWidth, lineWidths[lineIndex] & 0xFFFF);
                totalHeight += lineHeight;
                
                // Allocated on the first line. With no lines, the header-only array below is used
                // instead.
                layoutData = layoutData == null ? new short[lineCount + 1][] : layoutData;
                layoutData[lineIndex + 1] = new short[charsInLine + 2];
                layoutData[lineIndex + 1][0] = lineWidths[lineIndex];
                layoutData[lineIndex + 1][1] = lineHeights[lineIndex];
                
                // totalChars walks charBuffer in order, matching the consecutive slices that
                // lineEnds marks.
                for (int charIndex = 0; charIndex < charsInLine; charIndex++) {
                    layoutData[lineIndex + 1][charIndex + 2] = charBuffer[totalChars++];
                }
            }
            
            layoutData = layoutData == null ? new short[1][] : layoutData;
            layoutData[0] = new short[5];
            layoutData[0][0] = (short) maxWidth;
            layoutData[0][1] = (short) totalHeight;
            layoutData[0][2] = (short) lineCount;
            layoutData[0][3] = (short) clipWidth;
            layoutData[0][4] = (short) clipHeight;
            
            cache.put(text, layoutData);
        }
        
        int totalHeight = layoutData[0][1] & 0xFFFF;
        // Vertical anchor bits: 1024 centres the block on clipY + y, 2048 puts its top there and
        // 4096 its bottom; with none of them, y is absolute. Example: clipY 0, y 100 and
        // totalHeight 40 with 1024 start drawing at 80.
        y = (anchor & 1024) != 0 ? clipY + y - totalHeight / 2 : ((anchor & 2048) != 0 ? clipY + y : ((anchor & 4096) != 0 ? clipY + y - totalHeight : y));
        int currentY = y;
        
        int rowCount = layoutData.length;
        // Lines before startLine are skipped without advancing currentY, so a larger startLine
        // moves the text up.
        for (int lineIndex = startLine + 1; lineIndex < rowCount; lineIndex++) {
            int lineWidth = layoutData[lineIndex][0] & 0xFFFF;
            int lineHeight = layoutData[lineIndex][1] & 0xFFFF;
            
            // Drawing stops at the first line that would reach the clip bottom. With a 100-pixel
            // clip from 0 and 20-pixel lines, the line at 80 gives 100 >= 100, so four lines are
            // drawn.
            if (currentY + lineHeight >= clipY + clipHeight) {
                break;
            }
            
            // Lines starting above the clip are not drawn but still advance currentY.
            if (currentY >= clipY) {
                // Horizontal bits mirror the vertical ones for each line: 1 centres on clipX + x,
                // 2 aligns the left edge there and 4 the right edge; otherwise x is absolute.
                int xOffset = (anchor & 1) != 0 ? clipX + x - lineWidth / 2 : ((anchor & 2) != 0 ? clipX + x : ((anchor & 4) != 0 ? clipX + x - lineWidth : x));
                
                int charCount = layoutData[lineIndex].length;
                for (int charIndex = 2; charIndex < charCount; charIndex++) {
                    int charCode = layoutData[lineIndex][charIndex] & 0xFFFF;
                    if (charCode >= 0) {
                        int charWidth = font.charWidth((char) charCode);
                        int charHeight = font.getHeight() + 2;
                        
                        // Each character is clipped to where its cell meets the area, so a glyph
                        // crossing an edge is cut rather than skipped.
                        int clipLeft = Math.max(xOffset, clipX);
                        int clipTop = Math.max(currentY, clipY);
                        int clipRight = Math.min(xOffset + charWidth, clipX + clipWidth);
                        int clipBottom = Math.min(currentY + charHeight, clipY + clipHeight);
                        
                        int clipW = clipRight - clipLeft;
                        int clipH = clipBottom - clipTop;
                        
                        if (clipW > 0 && clipH > 0) {
                            g.setClip(clipLeft, clipTop, clipW, clipH);
                            g.drawChar((char) charCode, xOffset, currentY, 0);
                        }
                        
                        xOffset += charWidth + charSpacing;
                    }
                }
            }
            
            currentY += lineHeight;
        }
        
        // Restores the area clip that the per-character setClip calls changed.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return layoutData;
    }

    public static void clearAll() {
        layouts.removeAllElements();
        texts.removeAllElements();
        owners.removeAllElements();
    }

    public static short[] getLayout(int index) {
        if (index < 0 || index >= layouts.size()) {
            return null;
        }
        return (short[]) layouts.elementAt(index);
    }

    public static int count() {
        return layouts.size();
    }

    /**
     * Returns the new entry's index, or -1 for a null text or owner. The metrics come from
     * layoutText at width, but the cache entry is created only by the first drawLayout.
     */
    public static int addText(String text, int x, int y, int width, int height, 
                              int padding, int align, int direction, int anchor, 
                              int style, int scrollMode, TextLayout owner, boolean autoScroll) {
        if (text == null || owner == null) {
            return -1;
        }
        
        texts.addElement(text);
        owners.addElement(owner);
        
        int maxWidth = 0;
        int totalHeight = 0;
        
        owner.layoutText(text, width);
        for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
            maxWidth = Math.max(maxWidth, lineWidths[lineIndex]);
            totalHeight += lineHeights[lineIndex];
        }
        
        // area origin, size, offset, anchor, scroll settings and text metrics
        short[] layout = new short[17];
        // Indexes as drawLayout reads them: 0-1 area origin, 2-3 size, 4-5 offset, 6 anchor 2050
        // (2048 | 2, top-left of the area), 7 scroll speed, 8 scroll mode, 9 current scroll
        // offset, 10 delay counter, 11 pause flag, 12 first line, 13-15 text metrics.
        layout[0] = 10;
        layout[1] = 25;
        layout[2] = (short) width;
        layout[3] = (short) height;
        layout[4] = 0;
        layout[5] = 0;
        layout[6] = 2050;
        layout[7] = 0;
        layout[8] = 2;
        layout[9] = 0;
        layout[10] = 5;
        layout[11] = 0;
        layout[12] = 0;
        layout[13] = (short) maxWidth;
        layout[14] = (short) totalHeight;
        layout[15] = (short) lineCount;
        layout[16] = 1;
        
        layouts.addElement(layout);
        return layouts.size() - 1;
    }

    /**
     * Out-of-range indexes draw nothing. Scroll values in the stored array advance on each call,
     * so they move once per drawn frame.
     */
    public static void drawLayout(Graphics g, int index) {
        int size = layouts.size();
        if (index < 0 || index >= size) {
            return;
        }
        
        short[] layout = (short[]) layouts.elementAt(index);
        String text = (String) texts.elementAt(index);
        TextLayout owner = (TextLayout) owners.elementAt(index);
        
        int areaX = layout[0] & 0xFFFF;
        int areaY = layout[1] & 0xFFFF;
        int width = layout[2] & 0xFFFF;
        int height = layout[3] & 0xFFFF;
        int offsetX = layout[4] & 0xFFFF;
        int offsetY = layout[5] & 0xFFFF;
        int anchor = layout[6] & 0xFFFF;
        int scrollSpeed = layout[7] & 0xFFFF;
        int scrollMode = layout[8] & 0xFFFF;
        int scrollPaused = layout[11] & 0xFFFF;
        int startLine = layout[12] & 0xFFFF;
        int maxWidth = layout[13] & 0xFFFF;
        int totalHeight = layout[14] & 0xFFFF;
        int lineCount = layout[15] & 0xFFFF;
        int x = offsetX;
        int y = offsetY;
        
        // mode 1 scrolls horizontally, mode 2 vertically, after a short delay
        if (scrollMode == 1) {
            // layout[10] counts down only while not paused, and it is decremented before the width
            // test. Starting at 5, the test fails for six calls and passes from the seventh.
            if (scrollPaused == 0 && layout[10]-- < 0 && maxWidth > width) {
                layout[9] -= scrollSpeed;
                // Once the text has moved its width minus 10 to the left, it restarts maxWidth -
                // 10 to the right.
                if (layout[9] < -(maxWidth - 10)) {
                    layout[9] = (short) (maxWidth - 10);
                }
            }
            x += layout[9];
        } else if (scrollMode == 2) {
            if (scrollPaused == 0 && layout[10]-- < 0 && totalHeight > height) {
                layout[9] -= scrollSpeed;
                // Example: height 100 and totalHeight 300 scroll until the offset passes -350,
                // then restart at 90.
                if (layout[9] < -(totalHeight + height / 2)) {
                    layout[9] = (short) (height - 10);
                }
            }
            y += layout[9];
        }
        
        // Text that measured no lines is never drawn, so it gets no cache entry.
        if (lineCount != 0) {
            owner.renderLines(g, x, y, text, anchor, areaX, areaY, width, height, 0, startLine);
        }
    }

    /**
     * Returns bit 1 when lines above startLine are hidden and bit 2 when startLine is below the
     * last useful start. Only vertical mode 2 yields bits, and 0 is returned until drawLayout has
     * cached the layout.
     */
    public static int getScrollState(int index) {
        short[] layout = getLayout(index);
        if (layout == null) {
            return 0;
        }
        
        String text = (String) texts.elementAt(index);
        TextLayout owner = (TextLayout) owners.elementAt(index);
        short[][] inner = owner.getCachedLayout(text);
        if (inner == null) {
            return 0;
        }
        
        int height = layout[3] & 0xFFFF;
        int scrollMode = layout[8] & 0xFFFF;
        int startLine = layout[12] & 0xFFFF;
        int flags = 0;
        
        if (scrollMode == 2) {
            if (startLine > 0) {
                flags = 1;
            }
            
            int totalHeight = 0;
            int maxStartLine = inner.length - 2;
            
            for (int lineIndex = maxStartLine; lineIndex >= 0 && (totalHeight += inner[lineIndex + 1][1]) < height; lineIndex--) {
                maxStartLine = lineIndex;
            }
            
            if (startLine < maxStartLine) {
                flags |= 2;
            }
        }
        
        return flags;
    }

    /**
     * Only mode 2 entries with a cached layout change. startLine is stored back into layout[12],
     * which renderLines uses to skip lines.
     */
    public static void adjustScroll(int index, boolean forward) {
        short[] layout = getLayout(index);
        if (layout == null) {
            return;
        }
        
        String text = (String) texts.elementAt(index);
        TextLayout owner = (TextLayout) owners.elementAt(index);
        short[][] inner = owner.getCachedLayout(text);
        if (inner == null) {
            return;
        }
        
        int height = layout[3] & 0xFFFF;
        int scrollMode = layout[8] & 0xFFFF;
        int startLine = layout[12] & 0xFFFF;
        
        if (scrollMode == 2) {
            if (forward) {
                int totalHeight = 0;
                
                // Steps past the lines that fit in height from the current start. Example: five
                // 20-pixel lines, height 50, start 0: sums of 20 and 40 advance to 2, and 60
                // stops; the clamp below keeps min(2, 3) = 2.
                while (startLine < inner.length - 1 && (totalHeight += inner[startLine + 1][1]) < height) {
                    startLine++;
                }
                
                totalHeight = 0;
                int maxStartLine = inner.length - 2;
                
                for (int lineIndex = maxStartLine; lineIndex >= 0 && (totalHeight += inner[lineIndex + 1][1]) < height; lineIndex--) {
                    maxStartLine = lineIndex;
                }
                
                startLine = Math.min(startLine, maxStartLine);
            } else {
                int totalHeight = 0;
                int minStartLine = startLine;
                
                for (startLine--; startLine >= 0 && (totalHeight += inner[startLine + 1][1]) < height; startLine--) {
                    minStartLine = startLine;
                }
                
                startLine = minStartLine;
            }
            
            layout[12] = (short) startLine;
        }
    }
}
