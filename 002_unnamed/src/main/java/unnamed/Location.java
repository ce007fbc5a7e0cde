package unnamed;

/**
 * The position: the newest GPS fix, put on the nearest road when Settings.snapToRoads is on.
 */
public final class Location {

    /** The newest fix. */
    public GpsFix gps = new GpsFix();

    /** The last valid fix. */
    public GpsFix lastFix = gps;

    private int rawX;

    private int rawY;

    private final MapView map;

    private final NavigationController owner;

    Location(MapView map, NavigationController owner) {
        this.map = map;
        this.owner = owner;
    }

    /** A void fix leaves the position as it is and gives the app its time. */
    void update(GpsFix fix) {
        if (fix.isValid()) {
            synchronized (this) {
                rawX = fix.x;
                rawY = fix.y;
                // snapped before it is shown to anyone
                snap(fix);
                gps = lastFix = fix;
            }
        }
        owner.onFix(fix);
    }

    /** fix.status is 1 when a valid fix no older than maxAgeSeconds exists, else 0. */
    public synchronized void requestLocation(LocationFix fix, int maxAgeSeconds) {
        if (Settings.changed) {
            Settings.changed = false;
            snap(lastFix);
        }
        fix.status = lastFix.isValid() && System.currentTimeMillis() - lastFix.time <= maxAgeSeconds * 1000L ? 1 : 0;
    }

    private void snap(GpsFix fix) {
        if (!fix.isValid()) {
            return;
        }
        fix.x = rawX;
        fix.y = rawY;
        if (Settings.snapToRoads) {
            int[] p = nearestRoadPoint(map.roads, rawX, rawY);
            if (p != null) {
                fix.x = p[0];
                fix.y = p[1];
            }
        }
    }

    /**
     * The point nearest (x, y) on the polylines, each a list of longitude, latitude pairs, with
     * longitude distances shrunk by the cosine of the latitude; null without roads.
     */
    static int[] nearestRoadPoint(int[][] roads, int x, int y) {
        double scale = Math.cos(Math.toRadians(y / 1000000.0));
        double best = Double.MAX_VALUE;
        int[] nearest = null;
        for (int r = 0; r < roads.length; r++) {
            int[] road = roads[r];
            for (int i = 0; i + 3 < road.length; i += 2) {
                double ax = road[i] * scale;
                double ay = road[i + 1];
                double dx = road[i + 2] * scale - ax;
                double dy = road[i + 3] - ay;
                double px = x * scale - ax;
                double py = y - ay;
                double length = dx * dx + dy * dy;
                double t = length == 0 ? 0 : (px * dx + py * dy) / length;
                t = t < 0 ? 0 : t > 1 ? 1 : t;
                double ex = px - t * dx;
                double ey = py - t * dy;
                double d = ex * ex + ey * ey;
                if (d < best) {
                    best = d;
                    nearest = new int[] {(int) Math.floor(road[i] + t * (road[i + 2] - road[i]) + 0.5),
                        (int) Math.floor(road[i + 1] + t * dy + 0.5)};
                }
            }
        }
        return nearest;
    }
}
