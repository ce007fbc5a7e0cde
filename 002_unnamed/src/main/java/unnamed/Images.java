package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Images {

    private static Hashtable cache = new Hashtable();

    /** The image at that resource path, null when it is missing; cache keeps it for later calls. */
    public static Image load(String path, boolean cache) {
        Image image = (Image) Images.cache.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
                return null;
            }
            if (cache) {
                Images.cache.put(path, image);
            }
        }
        return image;
    }

    public static Image load(String path) {
        return load(path, false);
    }
}
