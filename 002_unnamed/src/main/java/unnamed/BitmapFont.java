/*
 * Wraps one lcdui Font so that all text calls go through a single object. Widths and drawing come
 * from that Font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the program, drawn with an lcdui Font.
 */
public final class BitmapFont {

    private final Font font;

    public final int height;

    public BitmapFont(Font font) {
        this.font = font;
        this.height = font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int getLineHeight() {
        // A 13-pixel font gives 14-pixel rows.
        return height + 1;
    }

    public int charsWidth(char[] chars) {
        return font.charsWidth(chars, 0, chars.length);
    }

    public int charsWidth(char[] chars, int off, int len) {
        return font.charsWidth(chars, off, len);
    }

    public void drawChars(char[] chars, Graphics g, int off, int len, int x, int y, int anchor) {
        // The font is set on each call, so callers need not set it on the Graphics.
        g.setFont(font);
        g.drawChars(chars, off, len, x, y, anchor);
    }

    public void drawText(char[] chars, Graphics g, int x, int y, int anchor) {
        drawChars(chars, g, 0, chars.length, x, y, anchor);
    }
}
