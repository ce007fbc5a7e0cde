package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The zoom scale: one step a zoom level, 0 at the top. */
public final class Stepper {

    public final MapHost host;

    public boolean active;

    public int width;

    public int height;

    public int stepHeight;

    public int top;

    public int originY;

    public int labelWidth;

    public int labelHeight;

    public Image topLabel;

    public Image middleLabel;

    public Image bottomLabel;

    /** The level picked, -1 none. */
    public int highlight = -1;

    public int originalIndex;

    public Stepper(MapHost host, boolean active) {
        this.host = host;
        this.active = active;
    }

    /** One step toward 0 when up, else toward the last level; false when it cannot. */
    public boolean move(boolean up) {
        if (up ? highlight <= 0 : highlight >= MapHost.MAX_ZOOM) {
            return false;
        }
        highlight += up ? -1 : 1;
        return true;
    }

    public void reset() {
        active = false;
        highlight = -1;
    }

    /** A label right of the scale at that step, framed twice when it is the highlighted one. */
    public void drawLabel(Graphics g, int step, Image image, int highlight) {
        int x = width + 10;
        int y = 15 + stepHeight * step + (stepHeight - labelHeight) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, labelWidth, labelHeight);
        UiUtils.drawBorder(g, x, y, x + labelWidth, y + labelHeight, 0, step == highlight ? 1 : 0);
        if (image != null) {
            g.drawImage(image, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A triangle at x pointing left, from y1 to y2. */
    public static void drawMarker(Graphics g, int x, int y1, int y2, boolean filled) {
        int half = (y2 - y1) >> 1;
        if (filled) {
            g.fillTriangle(x, y1 + half, x + half, y1, x + half, y2);
        } else {
            g.drawLine(x, y1 + half, x + half, y1);
            g.drawLine(x + half, y1, x + half, y2);
            g.drawLine(x + half, y2, x, y1 + half);
        }
    }
}
