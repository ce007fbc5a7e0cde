package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen on bluelava's stack. Keys arrive as bluelava.mapKey made them.
 */
public abstract class Screen {

    /** The screen is opaque and draws into the back buffer. */
    public boolean opaque;

    /** Paints the screen; full is set on a full redraw. */
    public abstract void draw(Graphics g, boolean full);

    /** Key pressed; true when handled. */
    public abstract boolean keyPressed(int key);

    /** Key released; true when handled. */
    public abstract boolean keyReleased(int key);

    /** Key repeated; true when handled. */
    public abstract boolean keyRepeated(int key);

    /** Timer tick; true when handled. */
    public abstract boolean tick();

    /** The parameter the screen is shown with. */
    public abstract void setParameter(Object param);

    /** About to be shown. */
    public abstract void beforeShow();

    /** Shown. */
    public abstract void afterShow();

    /** Paused. */
    public abstract void pause();

    /** Resumed. */
    public abstract void resume();

    /** Hidden. */
    public abstract void hide();

    /** Destroyed. */
    public abstract void destroy();

    /** Draws the screen into the back buffer. */
    public abstract void drawBackground(Graphics g, int w, int h);
}
