package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtils {

    /** Text id wrapped into at most that many lines of that width. */
    public static TextLines wrapMessage(int id, BitmapFont font, int lines, int width) {
        TextLines text = new TextLines();
        text.setText(Strings.text(id));
        wrapText(text, font, lines, width);
        return text;
    }

    /** Breaks the text at spaces into at most maxLines lines no wider than width where it can. */
    public static void wrapText(TextLines text, BitmapFont font, int maxLines, int width) {
        if (text.text == null) {
            return;
        }
        String[] lines = new String[maxLines < 1 ? 1 : maxLines];
        int count = 0;
        String rest = text.text.trim();
        while (rest.length() > 0 && count < lines.length) {
            int end = rest.length();
            while (font.stringWidth(rest.substring(0, end)) > width) {
                int space = rest.lastIndexOf(' ', end - 1);
                if (space <= 0) {
                    break;
                }
                end = space;
            }
            lines[count++] = rest.substring(0, end);
            rest = rest.substring(end).trim();
        }
        text.lines = lines;
        text.lineCount = count;
    }

    public static Image createTranslucentImage(int w, int h, int rgb, int alpha) {
        int[] pixels = new int[w * h];
        int argb = alpha << 24 | rgb & 0xFFFFFF;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /** Trims the chars of a text for drawing. */
    public static char[] prepareChars(char[] chars) {
        return new String(chars).trim().toCharArray();
    }

    /** A frame of style + 1 lines, the outer one on the given corners. */
    public static void drawBorder(Graphics g, int x1, int y1, int x2, int y2, int color, int style) {
        g.setColor(color);
        for (int i = 0; i <= style; i++) {
            g.drawRect(x1 + i, y1 + i, x2 - x1 - 2 * i, y2 - y1 - 2 * i);
        }
    }
}
