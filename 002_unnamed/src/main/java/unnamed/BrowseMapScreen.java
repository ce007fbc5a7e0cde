package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The map screen the program starts with.
 */
public final class BrowseMapScreen extends MapScreen {

    public BrowseMapScreen(int id, Parent parent, String title) {
        super(id, parent, title);
        mapHost.listener = this;
    }

    /** The route's origin and destination go on markers 1 and 2. */
    protected void onRefresh(boolean manual) {
        Route[] route = mapHost.routeItems();
        for (int i = 1; i <= 2; i++) {
            markers[i].state = 0;
            if (route != null) {
                markers[i].setPosition(route[i - 1].longitude, route[i - 1].latitude);
                markers[i].state = 1;
            }
        }
        refreshMap(manual);
    }

    /** The digits MapScreen passes on run the command of their number. */
    protected void onKeyEvent(int type, int keyCode) {
        if (type == 2 && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            executeCommand(keyCode - Canvas.KEY_NUM0);
        }
    }

    /** The status label in the header, the message label at the foot. */
    protected void paintOverlay(Graphics g) {
        showStatus(null, 0);
        // MapScreen's own width and height are the map's; these are the screen's
        int width = ((BaseScreen) this).width;
        int height = ((BaseScreen) this).height;
        // the map's clip leaves out the header
        g.setClip(0, 0, width, height);
        g.setColor(screenForeground);
        int x = width / 2;
        int line = Ui.font.getLineHeight();
        statusText.drawNextLine(g, Ui.font, x, 1, Graphics.TOP | statusText.anchor);
        if (messageText.hasText()) {
            int y = height - 4 - line;
            g.setColor(0xFFFFFF);
            g.fillRect(0, y - 1, width, line + 2);
            g.setColor(0);
            messageText.drawNextLine(g, Ui.font, x, y, Graphics.TOP | messageText.anchor);
        }
        super.paintOverlay(g);
    }

    /** The tick picks up the position. */
    public boolean tick() {
        updateMarkers();
        return false;
    }
}
