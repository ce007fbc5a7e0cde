package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * The map's state and work: the view, the drawing of the map on a worker thread, the places,
 * the route and the position.
 */
public final class MapHost implements Parent {

    static final double METRES_PER_MICRODEGREE = 0.111195;

    static final int MAX_ZOOM = 12;

    /** Told when the map changes. */
    public DataListener listener;

    /**
     * The event onDataChanged reads: 2 a new map is drawn, 3 the zoom base changed, 4 a new map
     * centred on the position is drawn.
     */
    public int pendingEvent;

    /** -1 after a failure, with the message in pendingMessage(). */
    public int eventCode;

    /** The route items changed. */
    public boolean dirty;

    public int zoomBase;

    public Place[] places;

    public int placeCount;

    Route origin;

    Route destination;

    private Place selected;

    private String message;

    private Image image;

    private Thread worker;

    /** The view; createProjection hands it out, so the screen's projection follows it. */
    private final Projection view;

    private final int minX;

    private final int minY;

    private final int maxX;

    private final int maxY;

    private int lastX;

    private int lastY;

    /** The position's screen points at the last two calls of locate: x, y, then x, y. */
    private final int[] located = new int[4];

    /** The wait for a fix that requestFix started: the first fix centres the map on it. */
    boolean waiting;

    private final NavigationController app;

    MapHost(NavigationController app) {
        this.app = app;
        MapView map = app.mapView;
        places = map.places;
        placeCount = places.length;
        int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        extend(bounds, map.areas);
        extend(bounds, map.roads);
        minX = bounds[0];
        minY = bounds[1];
        maxX = bounds[2];
        maxY = bounds[3];
        view = new Projection(minX / 2 + maxX / 2, minY / 2 + maxY / 2, 2, 0, 0);
    }

    private static void extend(int[] bounds, int[][] lines) {
        for (int i = 0; i < lines.length; i++) {
            for (int k = 0; k + 1 < lines[i].length; k += 2) {
                bounds[0] = Math.min(bounds[0], lines[i][k]);
                bounds[1] = Math.min(bounds[1], lines[i][k + 1]);
                bounds[2] = Math.max(bounds[2], lines[i][k]);
                bounds[3] = Math.max(bounds[3], lines[i][k + 1]);
            }
        }
    }

    // the view

    public synchronized void setSize(int w, int h) {
        view.width = w;
        view.height = h;
        image = null;
    }

    public Projection createProjection() {
        return view;
    }

    public int zoom() {
        return view.zoom;
    }

    /** Shifts the centre by (dx, dy) pixels and sets the zoom. */
    public int moveBy(int zoom, int dx, int dy) {
        int x = (view.width >> 1) - dx;
        int y = (view.height >> 1) - dy;
        boolean follow = app.location.lastFix.isValid()
                && (x == located[0] && y == located[1] || x == located[2] && y == located[3]);
        return move(zoom, dx, dy, follow);
    }

    /** Shifts the centre by (dx, dy) pixels. */
    public int moveTo(int step, int dx, int dy) {
        return move(view.zoom, dx, dy, false);
    }

    /**
     * 1 when the new map is being drawn, -1 when the centre would leave the map data, 0 when
     * nothing changes. A map that follows the position is reported as event 4.
     */
    private synchronized int move(int zoom, int dx, int dy, boolean follow) {
        zoom = Math.max(0, Math.min(MAX_ZOOM, zoom));
        if (zoom == view.zoom && dx == 0 && dy == 0) {
            return 0;
        }
        int x = view.longitudeAt((view.width >> 1) - dx);
        int y = view.latitudeAt((view.height >> 1) - dy);
        if (x < minX || x > maxX || y < minY || y > maxY) {
            eventCode = -1;
            message = Strings.text(89);
            return -1;
        }
        eventCode = 0;
        draw(x, y, zoom, follow ? 4 : 2);
        return 1;
    }

    /** Draws the map of that view on a worker thread, then sends the event. */
    private void draw(final int x, final int y, final int zoom, final int event) {
        final int oldX = view.centreX;
        final int oldY = view.centreY;
        final int oldZoom = view.zoom;
        worker = new Thread() {
            public void run() {
                boolean failed = false;
                synchronized (MapHost.this) {
                    view.centreX = x;
                    view.centreY = y;
                    view.zoom = zoom;
                    try {
                        image = app.mapView.render(view, false);
                    } catch (Throwable e) {
                        view.centreX = oldX;
                        view.centreY = oldY;
                        view.zoom = oldZoom;
                        eventCode = -1;
                        message = Strings.format(8, "<app_name>", Ui.appName);
                        failed = true;
                    }
                    worker = null;
                }
                report(failed, event);
            }
        };
        worker.start();
    }

    /**
     * The event of a new map, and the message after a failure, reported on the event thread once
     * the screen is done with what it is doing (such as putting up its busy dialog).
     */
    private void report(final boolean failed, final int event) {
        Display.getDisplay(bluelava.midlet).callSerially(new Runnable() {
            public void run() {
                pendingEvent = event;
                listener.onDataChanged();
                if (failed) {
                    showMessage(null, 0);
                } else if (event == 4) {
                    // the position is found: a wait for it ends
                    ((BaseScreen) listener).setBusy(false);
                }
            }
        });
    }

    /** The map image, drawn first when there is none; its places come with event 2. */
    public synchronized Image loadMap() {
        if (image == null) {
            image = app.mapView.render(view, false);
            report(false, 2);
        }
        return image;
    }

    /** One level closer. */
    public void zoomIn() {
        zoomBase = -1;
        pendingEvent = 3;
        listener.onDataChanged();
    }

    /** One level wider. */
    public void zoomOut() {
        zoomBase = 1;
        pendingEvent = 3;
        listener.onDataChanged();
    }

    public synchronized void close() {
        image = null;
    }

    /**
     * The theme changed: the map is drawn again in the new colours, at once when the map screen
     * has been laid out, else when it first shows.
     */
    public void invalidate() {
        close();
        app.mapView.setColorScheme(Settings.lightTheme);
        if (view.width > 0) {
            listener.onRefreshRequest(false);
        }
    }

    public boolean isIdle() {
        return worker == null;
    }

    /** Centres the map on that point and shows the map screen. */
    public void showLocation(int x, int y, int z) {
        synchronized (this) {
            view.centreX = x;
            view.centreY = y;
            image = null;
        }
        app.show(403);
    }

    /** Centres the map between the route's ends. */
    synchronized void centreOnRoute() {
        if (origin != null && destination != null) {
            view.centreX = origin.longitude / 2 + destination.longitude / 2;
            view.centreY = origin.latitude / 2 + destination.latitude / 2;
            image = null;
        }
    }

    // places and the route

    public Place selectedPlace() {
        return selected;
    }

    /** Selects the place nearest that screen point, within 10 pixels. */
    public boolean tapAt(int x, int y) {
        Place nearest = null;
        int best = 10 * 10;
        for (int i = 0; i < placeCount; i++) {
            view.project(places[i].latitude, places[i].longitude, 0);
            int dx = view.screenX - x;
            int dy = view.screenY - y;
            if (dx * dx + dy * dy <= best) {
                best = dx * dx + dy * dy;
                nearest = places[i];
            }
        }
        if (nearest == null) {
            return false;
        }
        selected = nearest;
        // the screen puts its marker on the selected place
        pendingEvent = 2;
        listener.onDataChanged();
        return true;
    }

    /**
     * Makes the place the destination and the position, or the map centre, the origin, and shows
     * the guidance screen.
     */
    public void select(Place place) {
        GpsFix fix = app.location.lastFix;
        origin = fix.isValid() ? new Route(fix.x, fix.y, 1, null) : new Route(view.centreX, view.centreY, 1, null);
        destination = new Route(place.longitude, place.latitude, place.kind, place.label(true));
        dirty = true;
        app.state.routeActive = true;
        app.updateGuidance();
        app.show(400);
    }

    /** The route's origin and destination, null without a route. */
    public Route[] routeItems() {
        return destination == null ? null : new Route[] {origin, destination};
    }

    public void showPlace(Place place, Image icon, String label) {
        PlaceInfo.show(place);
        String name = place.label(true);
        dialog(label != null ? label : name, label != null && name != null ? name : position(place), icon);
    }

    public void showPlace(Place place, String label) {
        showPlace(place, null, label);
    }

    public void describe(Place place) {
        dialog(place.label(true), place.description, null);
    }

    /** Shows text, or the pending message when it is null: that is shown once. */
    public void showMessage(String text, int type) {
        if (text == null) {
            text = message;
            message = null;
        }
        dialog(text, null, null);
    }

    private static void dialog(String title, String text, Image icon) {
        Screen screen = bluelava.currentScreen();
        if (screen instanceof BaseScreen) {
            ((BaseScreen) screen).showDialog((BaseScreen) screen, title, text, 1);
            ((BaseScreen) screen).dialogIcon = icon;
        }
    }

    private static String position(Place place) {
        return degrees(place.latitude, 'N', 'S') + " " + degrees(place.longitude, 'E', 'W');
    }

    private static String degrees(int micro, char positive, char negative) {
        int a = Math.abs(micro);
        String fraction = String.valueOf(1000000 + a % 1000000).substring(1);
        return a / 1000000 + "." + fraction + (micro < 0 ? negative : positive);
    }

    public String pendingMessage() {
        return message;
    }

    /** The label of the last place looked at. */
    public String statusMessage() {
        return PlaceInfo.last == null ? null : PlaceInfo.last.label(true);
    }

    public void clearAll(boolean all) {
        origin = null;
        destination = null;
        selected = null;
        app.state.routeActive = false;
        close();
    }

    // the position

    /**
     * -1 without a position, -2 when it lies off the map, else the metres moved since the last
     * call; the position's screen point is left in p.
     */
    public int locate(Projection p) {
        GpsFix fix = app.location.lastFix;
        if (!fix.isValid()) {
            return -1;
        }
        p.project(fix.y, fix.x, 0);
        located[0] = located[2];
        located[1] = located[3];
        located[2] = p.screenX;
        located[3] = p.screenY;
        double dx = (fix.x - lastX) * Math.cos(Math.toRadians(fix.y / 1000000.0));
        double dy = fix.y - lastY;
        lastX = fix.x;
        lastY = fix.y;
        if (p.screenX < 0 || p.screenX >= p.width || p.screenY < 0 || p.screenY >= p.height) {
            return -2;
        }
        return (int) (Math.sqrt(dx * dx + dy * dy) * METRES_PER_MICRODEGREE);
    }

    /**
     * 1 when there is no fix: the wait for one starts. Else 0, and the map is centred on the
     * position, as event 4 (also at once after a wait when the map is centred there already).
     */
    public int requestFix() {
        GpsFix fix = app.location.lastFix;
        if (!fix.isValid()) {
            waiting = true;
            app.task.start();
            return 1;
        }
        boolean found = waiting;
        waiting = false;
        view.project(fix.y, fix.x, 0);
        int dx = (view.width >> 1) - view.screenX;
        int dy = (view.height >> 1) - view.screenY;
        if (move(view.zoom, dx, dy, true) == 0 && found) {
            report(false, 4);
        }
        return 0;
    }
}
