/*
 * Holds a screen area's left, right, top and bottom edges and its height.
 */
package unnamed;

public final class ScreenLayout {

    public int left;

    public int right;

    public int top;

    public int bottom;

    public int height;
}
