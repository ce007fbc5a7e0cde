package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen on bluelava's stack. Keys arrive as bluelava.mapKey made them.
 */
public abstract class an {

    /** The screen is opaque and draws into the back buffer. */
    public boolean a;

    /** Paints the screen; full is set on a full redraw. */
    public abstract void a(Graphics g, boolean full);

    /** Key pressed; true when handled. */
    public abstract boolean a(int key);

    /** Key released; true when handled. */
    public abstract boolean b(int key);

    /** Key repeated; true when handled. */
    public abstract boolean c(int key);

    /** Timer tick; true when handled. */
    public abstract boolean a();

    /** The parameter the screen is shown with. */
    public abstract void a(Object param);

    /** About to be shown. */
    public abstract void b();

    /** Shown. */
    public abstract void c();

    /** Paused. */
    public abstract void d();

    /** Resumed. */
    public abstract void e();

    /** Hidden. */
    public abstract void f();

    /** Destroyed. */
    public abstract void a_2();

    /** Draws the screen into the back buffer. */
    public abstract void a(Graphics g, int w, int h);
}
