package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A mark on the map screen. */
public final class Marker {

    /** 0 hidden. */
    public byte state;

    public int kind;

    public Place place;

    public Image image;

    public short width;

    public short height;

    public short screenX;

    public short screenY;

    private final MapScreen screen;

    public Marker(MapScreen screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    /** Fixed markers start hidden, the others shown; without an image it is 10 by 10. */
    public void init(int index, Image image, Place place, boolean fixed) {
        this.image = image;
        this.place = place;
        width = (short) (image == null ? 10 : image.getWidth());
        height = (short) (image == null ? 10 : image.getHeight());
        state = (byte) (fixed ? 0 : 1);
    }

    public void draw(Graphics g, int ox, int oy, int w, int h) {
        int x = ox + screenX;
        int y = oy + screenY;
        if (image != null) {
            g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(0);
            g.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
        }
    }

    /** Puts it at a screen point, with no place yet, and shows it. */
    public void moveTo(int x, int y, boolean animate) {
        screenX = (short) x;
        screenY = (short) y;
        place = null;
        state = 1;
    }

    /** Gives it a place at its screen point. */
    public void fill(int w, int h) {
        Projection p = screen.projection;
        place = new Place(p.longitudeAt(screenX), p.latitudeAt(screenY), kind, null);
    }

    /** Gives it a place at that longitude and latitude. */
    public void setPosition(int x, int y) {
        place = new Place(x, y, kind, null);
    }

    public boolean hitTest(int x, int y, int distance) {
        return Math.abs(screenX - x) <= distance && Math.abs(screenY - y) <= distance;
    }
}
