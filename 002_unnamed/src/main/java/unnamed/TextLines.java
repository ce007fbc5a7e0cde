package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped into lines, drawn one line a call.
 */
public class TextLines {

    String text;

    String[] lines = new String[0];

    public int lineCount;

    private int next;

    public void setText(String text) {
        this.text = text;
        lines = text == null ? new String[0] : new String[] {text};
        lineCount = lines.length;
        next = 0;
    }

    public boolean hasText() {
        return lineCount > 0;
    }

    /** Draws the next line; returns the index of the one after it, or -1 after the last. */
    public int drawNextLine(Graphics g, BitmapFont font, int x, int y, int anchor) {
        if (next >= lineCount) {
            next = 0;
            return -1;
        }
        char[] chars = lines[next].toCharArray();
        font.drawChars(chars, g, 0, chars.length, x, y, anchor);
        if (++next >= lineCount) {
            next = 0;
            return -1;
        }
        return next;
    }
}
