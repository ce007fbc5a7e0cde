/*
 * Static drawing helpers: text rendered into an image, arrow triangles and their outlines, and
 * label wrapping passed on to UiUtils.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Drawing {

    /** Text id drawn on a transparent image. */
    public static Image textImage(int id) {
        String text = Strings.text(id);
        BitmapFont font = Ui.font;
        // There is a one-pixel margin on each side, so text 40 pixels wide in a 13-pixel font
        // gives a 42 by 15 image, filled white and then drawn in black.
        Image image = Image.createImage(font.stringWidth(text) + 2, font.height + 2);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(0);
        char[] chars = text.toCharArray();
        font.drawChars(chars, g, 0, chars.length, 1, 1, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    /** A filled arrow of that size with its tip at x, y, pointing 1 up, 2 down, 3 left, 4 right. */
    public static void drawArrow(Graphics g, int x, int y, int size, int dir) {
        int[] p = arrow(x, y, size, dir);
        g.fillTriangle(p[0], p[1], p[2], p[3], p[4], p[5]);
    }

    /** The outline of that arrow. */
    public static void drawArrowEdge(Graphics g, int x, int y, int size, int dir) {
        int[] p = arrow(x, y, size, dir);
        g.drawLine(p[0], p[1], p[2], p[3]);
        g.drawLine(p[2], p[3], p[4], p[5]);
        g.drawLine(p[4], p[5], p[0], p[1]);
    }

    private static int[] arrow(int x, int y, int size, int dir) {
        // size 16 gives half 4 and depth 8, so for dir 1 the points are (x, y-8), (x-4, y) and
        // (x+4, y).
        int half = size >> 2;
        int depth = size >> 1;
        switch (dir) {
        case 1:
            return new int[] {x, y - depth, x - half, y, x + half, y};
        case 2:
            return new int[] {x, y + depth, x - half, y, x + half, y};
        case 3:
            return new int[] {x - depth, y, x, y - half, x, y + half};
        // Any dir other than 1, 2 or 3 draws the right-pointing arrow.
        default:
            return new int[] {x + depth, y, x, y - half, x, y + half};
        }
    }

    public static void drawLabel(TextLabel label, BitmapFont font, int lines, int width) {
        UiUtils.wrapText(label, font, lines, width);
    }
}
