package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The guidance screen: the status page without a GPS fix, the arrow with one, and the arrow
 * over the map in perspective with a fix and a route.
 */
public final class GuidanceScreen extends NavigationScreen {

    /** The zoom of the map behind the arrow. */
    private static final int MAP_ZOOM = 1;

    private Image mapImage;

    private int mapX;

    private int mapY;

    private boolean mapLight;

    /** The theme the screen's colours are in. */
    private boolean theme = Settings.lightTheme;

    public GuidanceScreen(int id, Controller app) {
        super(id, app);
        mapView = this.app.mapView;
    }

    /** Lays the screen out the first time, then picks the page. */
    protected void updateLayout() {
        if (layout == null) {
            screenWidth = width;
            screenHeight = height;
            layout = new ScreenLayout();
            layout.left = 0;
            layout.right = width;
            layout.top = font.height + 4 << 1;
            lineIndex = 2;
            layout.bottom = height - (lineIndex + 1) * font.height - 10;
            layout.height = layout.bottom - layout.top;
            leftX = 4;
            baseY = width - 8;
            bottomY = width - 8;
            contentWidth = width / 2;
            scrollOffset = height - font.height - 4;
            soundIconX = width - 2;
            soundIconY = height - 2;
            titleChars = new char[0];
            subtitleChars = new char[0];
            layoutPanels();
            createMenuItems();
        }
        handleStateChange(0);
    }

    /** pageState: 3 without a GPS fix, 1 with one, 2 with one and a route. */
    protected void handleStateChange(int what) {
        byte page = (byte) (!gameState.hasLocation ? 3 : gameState.routeActive ? 2 : 1);
        if (page != pageState) {
            pageState = page;
            // everything is shown anew on the next update
            dataSource.changeFlags |= 0x1000 | 0x400 | 0x100 | 4 | 2;
        }
        titleChars = String.valueOf(currentGpsHeading()).toCharArray();
        String info = dataSource.eventInfo;
        subtitleChars = (info == null ? "" : info).toCharArray();
    }

    /** The tick shows the changes of the guidance data, and of the theme. */
    public boolean tick() {
        if (theme != Settings.lightTheme) {
            theme = Settings.lightTheme;
            // the GPS status icon is loaded again, in the new theme
            dataSource.setIconId(gameState.gpsStatus.state);
            onActivate();
        }
        updateDrawState(dataSource.changeFlags);
        repaint();
        return false;
    }

    protected void paint(Graphics g) {
        g.setColor(screenBackground);
        g.fillRect(0, 0, width, height);
        if (pageState == 3) {
            drawFrame(g);
        } else {
            if (pageState == 2) {
                drawMap(g);
            }
            drawArrow(g, isGpsActive());
            g.translate(0, layout.bottom);
            drawLines(g, screenForeground);
            g.translate(0, -layout.bottom);
            drawLineText(g);
        }
        drawPanel(g);
        drawGpsIcon(g);
        if (!Settings.soundOn && soundOffIcon != null) {
            g.drawImage(soundOffIcon, soundIconX - 1, soundIconY - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        drawDialog(g);
        paintOverlay(g);
    }

    /** The map around the position in perspective, drawn again when the position or theme moved. */
    private void drawMap(Graphics g) {
        int x = gameState.locationX;
        int y = gameState.locationY;
        if (mapImage == null || x != mapX || y != mapY || mapLight != Settings.lightTheme) {
            mapX = x;
            mapY = y;
            mapLight = Settings.lightTheme;
            mapImage = mapView.render(new Projection(x, y, MAP_ZOOM, width, height), true);
            surface.flush();
        }
        g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
