package unnamed;

/**
 * A line stepper for Rasterizer.sweepEdges, which walks it from its bottom row up.
 */
final class Edge {

    private static int sequence;

    short top;

    short bottom;

    short left;

    short right;

    /** x on the current row; starts at the x of the bottom end. */
    short xCur;

    short xPrev;

    short crossX;

    short error;

    short errPrev;

    /** The smaller delta. */
    short errorLimit;

    /** The smaller delta minus the larger. */
    short errorStep;

    /** 1 where the coverage denominator would be 0. */
    short adjust;

    /** The sign of x's change going up. */
    int dir;

    /** 2: moves at most one pixel a row. */
    int kind;

    int flags;

    /** The order the edges were set in. */
    int order;

    Edge next;

    Edge(Rasterizer owner) {
    }

    void set(int x1, int y1, int x2, int y2) {
        int bottomX = x1;
        int topX = x2;
        if (y1 < y2) {
            bottomX = x2;
            topX = x1;
        }
        top = (short) Math.min(y1, y2);
        bottom = (short) Math.max(y1, y2);
        left = (short) Math.min(x1, x2);
        right = (short) Math.max(x1, x2);
        xCur = xPrev = crossX = (short) bottomX;
        int dx = Math.abs(topX - bottomX);
        int dy = bottom - top;
        dir = topX > bottomX ? 1 : topX < bottomX ? -1 : 0;
        kind = dx <= dy ? 2 : 1;
        int small = Math.min(dx, dy);
        int large = Math.max(dx, dy);
        errorLimit = (short) small;
        errorStep = (short) (small - large);
        adjust = (short) (large == 0 ? 1 : 0);
        // The midpoint start: a steep edge moves on its first row past half a pixel, a shallow one
        // covers about half a run there.
        error = (short) (kind == 2 ? small - (large >> 1) : errorStep + (small >> 1));
        errPrev = error;
        order = ++sequence;
    }
}
