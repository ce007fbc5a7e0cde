package unnamed;

import javax.microedition.lcdui.Image;

/** A point on the map. */
public class Place {

    /** Microdegrees. */
    public int latitude;

    public int longitude;

    public int kind;

    public String description;

    String name;

    public Place(int longitude, int latitude, int kind, String name) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.kind = kind;
        this.name = name;
    }

    /** The icon of its kind, null when the kind has none. */
    public Image icon(boolean cache) {
        return Images.load("/i/place/" + kind + ".png", cache);
    }

    public String label(boolean full) {
        return name;
    }
}
