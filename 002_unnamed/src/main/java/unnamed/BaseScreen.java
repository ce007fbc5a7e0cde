/*
 * Turns bluelava's Screen calls into overridable hooks, and draws panel borders, a dialog and a
 * soft-key menu over the screen. Keys pass through key(): an open dialog takes every key, the soft
 * keys and digits are mapped, and the directions go to keyAction. There an open menu takes them
 * ahead of the handle methods. The first beforeShow sizes the screen from the canvas, and the
 * sized flag keeps later shows from laying it out again. draw and drawBackground both go to the
 * subclass's paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen of the program on bluelava's stack: it turns bluelava's calls into the hooks below,
 * and draws its panels, its dialog and its menu over the screen.
 */
public abstract class BaseScreen extends Screen {

    public int screenId;

    public int width;

    public int height;

    public int screenBackground = 0xFFFFFF;

    public int screenLineColor = 0x808080;

    public int screenForeground = 0;

    protected AppContext app;

    protected AppCanvas manager;

    protected Surface surface;

    protected KeyRepeater keys;

    private boolean sized;

    private Vector panels = new Vector();

    private Vector menu = new Vector();

    private int menuIndex;

    private boolean menuOpen;

    private String dialogTitle;

    private String dialogText;

    private boolean dialogShown;

    /** Drawn left of the dialog's text; showDialog clears it. */
    Image dialogIcon;

    private boolean busy;

    /**
     * NavigationController.instance must already exist when any screen is built.
     */
    protected BaseScreen(int id, Parent parent) {
        screenId = id;
        app = NavigationController.instance;
        manager = bluelava.canvas;
        surface = NavigationController.instance.surface;
        keys = new KeyRepeater(this);
        opaque = true;
    }

    // bluelava's calls

    public final void draw(Graphics g, boolean full) {
        paint(g);
    }

    public final boolean keyPressed(int key) {
        return key(key, 1);
    }

    public final boolean keyReleased(int key) {
        return key(key, 2);
    }

    public final boolean keyRepeated(int key) {
        return key(key, 3);
    }

    public boolean tick() {
        return false;
    }

    public final void setParameter(Object param) {
    }

    public final void beforeShow() {
        if (!sized) {
            sized = true;
            onSizeChanged(bluelava.getCanvasWidth(), bluelava.getCanvasHeight());
        }
        onShow();
    }

    public final void afterShow() {
        onActivate();
    }

    public final void pause() {
        onPause();
        keys.stop();
    }

    public final void resume() {
        onActivate();
    }

    public final void hide() {
        // Hiding closes the menu, so the screen comes back with it shut.
        menuOpen = false;
        keys.stop();
        onHide();
    }

    public final void destroy() {
        onDestroy();
    }

    public final void drawBackground(Graphics g, int w, int h) {
        paint(g);
    }

    // keys

    private boolean key(int key, int type) {
        // While busy, presses, releases and repeats are all swallowed; only setBusy(false) closes
        // the dialog.
        if (dialogShown) {
            // the key's release closes it, so that the key does nothing else
            if (!busy && type == 2) {
                dialogShown = false;
                repaint();
            }
            return true;
        }
        // 23 is the left soft key (1) and 24 the right one (2); their repeats are reported handled
        // but do nothing.
        if (key == 23 || key == 24) {
            int soft = key == 23 ? 1 : 2;
            if (type == 1) {
                onKeyPressed(soft);
            } else if (type == 2) {
                // releasing the left soft key opens and closes the menu
                if (soft == 1 && menu.size() > 0) {
                    menuOpen = !menuOpen;
                    repaint();
                }
                // onKeyReleased also runs after the menu toggles; the default one acts only on the
                // right soft key.
                onKeyReleased(soft);
            }
            return true;
        }
        if (key >= 10 && key <= 21) {
            // 10 becomes KEY_NUM0, 15 KEY_NUM5, 19 KEY_NUM9, 20 KEY_STAR and 21 KEY_POUND.
            handleKeyPress(type, key == 20 ? Canvas.KEY_STAR : key == 21 ? Canvas.KEY_POUND : Canvas.KEY_NUM0 + key - 10);
            return true;
        }
        // bluelava's 1 up, 2 down, 3 left, 4 right as the actions 1 up, 2 left, 3 down, 4 right
        keyAction(key == 2 ? 3 : key == 3 ? 2 : key, type);
        return true;
    }

    /** An action (1 up, 2 left, 3 down, 4 right, 5 fire) of that type: 1 press, 2 release, 3 repeat. */
    final void keyAction(int action, int type) {
        if (menuOpen) {
            // up and down move on the press, fire chooses on the release
            if (type == 1) {
                if (action == 1 || action == 3) {
                    int step = action == 1 ? -1 : 1;
                    int n = menu.size();
                    for (int i = 1; i < n; i++) {
                        // Adding n keeps the index non-negative on upward moves: with n = 4 and
                        // index 0, up tries 3, then 2, then 1. Disabled items are skipped, and if
                        // none is enabled the index stays.
                        int at = (menuIndex + step * i + n) % n;
                        if (((MenuItem) menu.elementAt(at)).enabled) {
                            menuIndex = at;
                            break;
                        }
                    }
                    repaint();
                }
            } else if (type == 2 && action == 5 && menuIndex < menu.size()) {
                MenuItem item = (MenuItem) menu.elementAt(menuIndex);
                if (item.enabled) {
                    menuOpen = false;
                    repaint();
                    onMenuItemPressed(item);
                }
            }
            return;
        }
        switch (action) {
        case 1:
            handleUp(type);
            break;
        case 2:
            handleLeft(type);
            break;
        case 3:
            handleDown(type);
            break;
        case 4:
            handleRight(type);
            break;
        case 5:
            handleAction(type);
            break;
        }
    }

    protected void handleKeyPress(int type, int keyCode) {
        onKeyEvent(type, keyCode);
    }

    protected void handleAction(int type) {
        onCommand(type);
    }

    protected void handleUp(int type) {
        toHandler(1, type, this);
    }

    protected void handleLeft(int type) {
        toHandler(2, type, this);
    }

    protected void handleDown(int type) {
        toHandler(3, type, this);
    }

    protected void handleRight(int type) {
        toHandler(4, type, this);
    }

    private static void toHandler(int action, int type, BaseScreen screen) {
        // Only presses reach a KeyActionHandler; releases and repeats of directions go nowhere
        // unless a subclass overrides handleUp and the rest.
        if (type == 1 && screen instanceof KeyActionHandler) {
            ((KeyActionHandler) screen).onKeyAction(action);
        }
    }

    protected void onKeyPressed(int key) {
    }

    /** Releasing the right soft key goes back unless the screen's onBack handles it. */
    protected void onKeyReleased(int key) {
        // An onBack result of -1 means not handled and leads to goBack; any other value keeps the
        // screen.
        if (key == 2 && (!(this instanceof KeyHandler) || ((KeyHandler) this).onBack() == -1)) {
            ((ScreenManager) app).goBack();
        }
    }

    protected void onKeyEvent(int type, int keyCode) {
    }

    protected void onCommand(int type) {
    }

    // lifecycle hooks

    protected void onShow() {
    }

    protected void onActivate() {
    }

    protected void onHide() {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }

    // menu

    public void addMenuItem(MenuItem item) {
        menu.addElement(item);
    }

    public void selectMenuItem(int index) {
        // The index is stored as given; past the end, fire ignores it and the menu highlights no
        // row.
        menuIndex = index;
    }

    public void refreshMenu() {
        if (menuOpen) {
            repaint();
        }
    }

    protected void onMenuItemPressed(MenuItem item) {
    }

    // dialog

    /** Type 0 stays, and the screen is busy, until setBusy(false); others close on the next key. */
    public void showDialog(BaseScreen owner, String title, String text, int type) {
        dialogTitle = title;
        dialogText = text;
        dialogIcon = null;
        dialogShown = true;
        busy = type == 0;
        repaint();
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        // false closes a dialog of any type, while true leaves an open one and blocks its keys.
        if (!busy && dialogShown) {
            dialogShown = false;
            repaint();
        }
    }

    // layout

    /** The area under a one-line header goes to setBounds. */
    protected void onSizeChanged(int w, int h) {
        width = w;
        height = h;
        // A line height of 14 gives a top of 16, so a 320-pixel-high canvas calls setBounds(0, 16,
        // w, 304).
        int top = Ui.font.getLineHeight() + 2;
        setBounds(0, top, w, h - top);
    }

    protected void setBounds(int x, int y, int w, int h) {
    }

    protected void resetLayout() {
        panels.removeAllElements();
    }

    protected void add(Panel panel) {
        panels.addElement(panel);
    }

    public int getContext() {
        return screenId;
    }

    // painting

    protected abstract void paint(Graphics g);

    /** The panels, the dialog and the menu. */
    protected void paintOverlay(Graphics g) {
        // Panel borders are drawn first, so the dialog and the menu cover them.
        for (int i = 0; i < panels.size(); i++) {
            Panel p = (Panel) panels.elementAt(i);
            if (p.visible) {
                UiUtils.drawBorder(g, p.x1, p.y1, p.x2, p.y2, p.color, p.lines - 1);
            }
        }
        BitmapFont font = Ui.font;
        int line = font.getLineHeight();
        if (dialogShown) {
            int lines = (dialogTitle != null ? 1 : 0) + (dialogText != null ? 1 : 0);
            // With a title, a text, a line height of 14 and no icon, h is 28 + 12 = 40; on a
            // 300-pixel screen the box starts at y = 130, and the text starts 6 pixels lower.
            int h = Math.max(lines * line, dialogIcon == null ? 0 : dialogIcon.getHeight()) + 12;
            int y = (height - h) / 2;
            box(g, 10, y, width - 20, h);
            if (dialogIcon != null) {
                g.drawImage(dialogIcon, 16, y + h / 2, Graphics.VCENTER | Graphics.LEFT);
            }
            g.setColor(screenForeground);
            y += 6;
            y = text(g, font, dialogTitle, y, line);
            text(g, font, dialogText, y, line);
        }
        if (menuOpen) {
            int n = menu.size();
            // Three items with a line height of 14 give h = 46, so the menu sits at height - 46
            // and its rows start at y + 2, y + 16 and y + 30.
            int h = n * line + 4;
            int y = height - h;
            box(g, 0, y, width - 1, h - 1);
            for (int i = 0; i < n; i++) {
                MenuItem item = (MenuItem) menu.elementAt(i);
                int itemY = y + 2 + i * line;
                if (i == menuIndex) {
                    g.setColor(screenLineColor);
                    g.fillRect(2, itemY, width - 4, line);
                }
                g.setColor(item.enabled ? screenForeground : screenLineColor);
                if (item.text != null) {
                    char[] chars = item.text.toCharArray();
                    font.drawChars(chars, g, 0, chars.length, 6, itemY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void box(Graphics g, int x, int y, int w, int h) {
        g.setColor(screenBackground);
        g.fillRect(x, y, w, h);
        UiUtils.drawBorder(g, x, y, x + w, y + h, screenLineColor, 0);
    }

    private int text(Graphics g, BitmapFont font, String text, int y, int line) {
        // A null line takes no space, so a dialog with no title starts its text at the top.
        if (text == null) {
            return y;
        }
        char[] chars = text.toCharArray();
        font.drawChars(chars, g, 0, chars.length, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        return y + line;
    }

    public void repaint() {
        // Every repaint variant ends on the canvas; redraw and updateView repaint all of it.
        manager.repaint();
    }

    public void repaint(int x, int y, int w, int h) {
        manager.repaint(x, y, w, h);
    }

    public void repaintArea(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }

    public void redraw() {
        repaint();
    }

    public void updateView() {
        repaint();
    }
}
