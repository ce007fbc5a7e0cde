package unnamed;

/**
 * Collects the points of a mode-1 path and turns the closed polygon through them into edges.
 */
final class Tracker {

    static final int SUBPIXEL_SHIFT = 4;

    /** Half a pixel in subpixel units. */
    static final int ROUND_OFFSET = 1 << SUBPIXEL_SHIFT - 1;

    /** Index of the last kept point, -1 when empty. */
    int endMarkIndex = -1;

    private final Rasterizer owner;

    private int base;

    private int[] xs = new int[64];

    private int[] ys = new int[64];

    Tracker(Rasterizer owner) {
        this.owner = owner;
    }

    /** The least squared pixel distance between kept points. */
    void setBase(int base) {
        this.base = base;
    }

    void start(int x, int y) {
        endMarkIndex = -1;
        keep(x, y);
    }

    boolean extend(int x, int y) {
        return advance(x, y, false);
    }

    /** Keeps the point when it is far enough from the last kept one, or when end is set. */
    boolean advance(int x, int y, boolean end) {
        if (!end && !owner.needsSubdivision(xs[endMarkIndex], ys[endMarkIndex], x, y, base)) {
            return false;
        }
        keep(x, y);
        return true;
    }

    private void keep(int x, int y) {
        if (++endMarkIndex == xs.length) {
            int[] nx = new int[xs.length * 2];
            int[] ny = new int[xs.length * 2];
            System.arraycopy(xs, 0, nx, 0, xs.length);
            System.arraycopy(ys, 0, ny, 0, ys.length);
            xs = nx;
            ys = ny;
        }
        xs[endMarkIndex] = x;
        ys[endMarkIndex] = y;
    }

    /** The edges of the closed polygon through the kept points. */
    void flush() {
        int n = endMarkIndex + 1;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            owner.addEdge(xs[i], ys[i], xs[j], ys[j], 0x200);
        }
    }

    /** Keeps that point last, then flushes. */
    void closeAt(int x, int y, boolean perspective) {
        advance(x, y, true);
        flush();
    }
}
