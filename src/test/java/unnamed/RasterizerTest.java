/*
 * Exercises the rasterizer on a 60-by-60 surface cleared to black, filling shapes in green and
 * reading the pixels back. Shapes enter by two routes: solid() feeds whole-pixel points to
 * beginSolid, strokeTo and endStroke, while path() shifts them into subpixel units for
 * beginGradient, lineTo and closePath. The assertions then probe chosen pixels or scan rows, and
 * count partly green pixels as antialiased edges.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RasterizerTest {

    private static final int BACKGROUND = 0x000000;
    private static final int FILL = 0x00FF00;
    private static final int SIZE = 60;

    private final Surface surface = new Surface();
    private final Rasterizer r;

    /**
     * JUnit builds a fresh instance for each test, so every test starts with a cleared surface and
     * a reset rasterizer. The surface is sized before the rasterizer is made on it.
     */
    public RasterizerTest() {
        surface.clear(SIZE, SIZE, BACKGROUND);
        r = new Rasterizer(surface);
        r.reset();
    }

    private int at(int x, int y) {
        // Pixels are stored row-major with SIZE per row. The mask drops the top byte, so only the
        // colour is compared.
        return surface.pixels[y * SIZE + x] & 0xFFFFFF;
    }

    private void solid(int[] points) {
        r.beginSolid(FILL, 0xFF000000, 0);
        for (int i = 0; i < points.length; i += 2) {
            r.strokeTo(points[i], points[i + 1]);
        }
        r.endStroke();
    }

    private void path(int[] points) {
        r.beginGradient(1, FILL, 0xFF000000);
        for (int i = 0; i < points.length; i += 2) {
            r.lineTo(points[i] << Tracker.SUBPIXEL_SHIFT, points[i + 1] << Tracker.SUBPIXEL_SHIFT, false);
        }
        r.closePath();
    }

    /**
     * The apex is at (30,10), over a base running from (10,50) to (50,50).
     */
    private static final int[] TRIANGLE = {10, 50, 50, 50, 30, 10};

    /** Inside filled, outside untouched, and the slanted edges blended between the two. */
    private void assertTriangle() {
        assertEquals(FILL, at(30, 40));
        assertEquals(FILL, at(30, 20));
        assertEquals(BACKGROUND, at(5, 5));
        assertEquals(BACKGROUND, at(55, 30));
        assertEquals(BACKGROUND, at(30, 55));
        // Rows 12 to 47 make 36 rows that cross both slanted edges, so the bound asks for about
        // one partial pixel per row.
        int blended = 0;
        for (int y = 12; y < 48; y++) {
            for (int x = 0; x < SIZE; x++) {
                int green = at(x, y) >> 8 & 0xFF;
                if (green > 0 && green < 0xFF) {
                    blended++;
                }
            }
        }
        assertTrue("blended edge pixels: " + blended, blended >= 36);
    }

    @Test
    public void aSolidPolygonFillsItsInsideWithSmoothEdges() {
        solid(TRIANGLE);
        assertTriangle();
    }

    @Test
    public void aTrackedPathFillsItsInsideWithSmoothEdges() {
        path(TRIANGLE);
        assertTriangle();
    }

    @Test
    public void aPathOutsideTheViewIsDropped() {
        // One triangle lies wholly below y=60 and the other wholly above y=0, so every pixel must
        // stay background.
        path(new int[] {10, 70, 50, 70, 30, 90});
        path(new int[] {10, -40, 50, -40, 30, -10});
        for (int i = 0; i < SIZE * SIZE; i++) {
            assertEquals(BACKGROUND, surface.pixels[i] & 0xFFFFFF);
        }
    }

    @Test
    public void aRoadOutlineHasNoHolesAtItsJoints() {
        // The centre line runs from (8,30) to (30,30), up to (30,10) and across to (52,10).
        // Outline points are scaled by 16 and truncated before lineTo.
        double[] outline = MapView.outline(new double[] {8, 30, 30, 52}, new double[] {30, 30, 10, 10}, 3);
        r.beginGradient(1, FILL, 0xFF000000);
        for (int i = 0; i < outline.length; i += 2) {
            r.lineTo((int) (outline[i] * 16), (int) (outline[i + 1] * 16), false);
        }
        r.closePath();
        // along the centre line and across it, over both joints
        for (int i = 0; i <= 20; i++) {
            for (int d = -2; d <= 2; d++) {
                assertFilled(10 + i, 30 + d);
                assertFilled(30 + d, 10 + i);
                assertFilled(30 + i, 10 + d);
            }
        }
        // These points sit in the corners beside the bends, off the road.
        assertEquals(BACKGROUND, at(20, 20));
        assertEquals(BACKGROUND, at(40, 20));
    }

    /** Inside, up to the rounding of a fill blended over itself. */
    private void assertFilled(int x, int y) {
        // A threshold of 0xF0 rather than 0xFF tolerates rounding.
        assertTrue(x + ", " + y, (at(x, y) >> 8 & 0xFF) >= 0xF0);
    }

    @Test
    public void perspectiveDrawsFarRowsCloserToTheCentreColumn() {
        // the bottom row stays, with the eye half the height in front of it
        r.setProjection(SIZE, SIZE / 2, SIZE / 2, SIZE / 2, true);
        solid(new int[] {40, 2, 50, 2, 50, SIZE, 40, SIZE});
        // The rectangle spans x 40 to 50. At row 58 its left edge stays near 40, while at row 42
        // it is drawn further left, toward column 30 but not past it.
        int near = firstFilled(SIZE - 2);
        int far = firstFilled(42);
        assertTrue("near " + near, near >= 38 && near <= 41);
        assertTrue("far " + far, far > 30 && far < near - 3);
    }

    private int firstFilled(int y) {
        for (int x = 0; x < SIZE; x++) {
            if (at(x, y) == FILL) {
                return x;
            }
        }
        // Returns -1 when no pixel in the row is exactly FILL, which makes the range checks fail.
        return -1;
    }
}
