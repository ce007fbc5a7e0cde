package unnamed;

/**
 * The pixel buffer the Rasterizer draws into: RGB with a tag byte on top that marks what the
 * current path has drawn.
 */
final class Surface {

    int width;

    int height;

    int stride;

    int[] pixels;

    /** Interior runs are copied from this row; every entry holds solidColor. */
    int[] colorRow = new int[64];

    /** The anti-alias curve. */
    int[] alphaTable = new int[256];

    /** 0xFF000000: no dotted overlay. */
    int borderColor = 0xFF000000;

    int solidColor;

    int altColor;

    boolean hasAltColor;

    /** Above 0 the interior is blended with what is below it. */
    int blend;

    /** Edge pixels whose tag meets maskA blend with what the path drew there before. */
    int maskA;

    /** Neighbour pixels whose tag meets maskB were drawn by the path already and are left. */
    int maskB;

    int maskStroke;

    boolean inverted;

    Surface() {
        for (int i = 0; i < 256; i++) {
            alphaTable[i] = i;
        }
    }

    /** Makes the buffer w by h and fills it with one colour. */
    void clear(int w, int h, int rgb) {
        if (pixels == null || pixels.length < w * h) {
            pixels = new int[w * h];
        }
        width = w;
        height = h;
        stride = w;
        for (int i = w * h - 1; i >= 0; i--) {
            pixels[i] = rgb & 0xFFFFFF;
        }
    }

    /**
     * clearTags starts a new path whose pixels are told by their tags; tracked turns the masks on
     * for it, so an edge pixel blends with what the path drew before and a neighbour is not
     * blended twice.
     */
    void setup(boolean clearTags, boolean tracked) {
        if (clearTags && pixels != null) {
            for (int i = width * height - 1; i >= 0; i--) {
                pixels[i] &= 0xFFFFFF;
            }
        }
        if (tracked) {
            maskA = 0x7000000;
            maskB = 0x5000000;
        } else {
            maskA = 0;
            maskB = 0;
        }
        maskStroke = 0x2000000;
    }

    /** Lets the pixel memory go. */
    void flush() {
        pixels = null;
    }
}
