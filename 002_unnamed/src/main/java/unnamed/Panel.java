/*
 * Keeps a frame's fixed corners and colour; only setStyle changes it afterwards, setting its line
 * count (1 at first) and whether it shows (shown at first).
 */
package unnamed;

/** A rectangle frame drawn over a screen. */
public final class Panel {

    final int x1;

    final int y1;

    final int x2;

    final int y2;

    final int color;

    int lines = 1;

    boolean visible = true;

    public Panel(int x1, int y1, int x2, int y2, int color) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.color = color;
    }

    public void setStyle(int lines, boolean visible) {
        this.lines = lines;
        this.visible = visible;
    }
}
