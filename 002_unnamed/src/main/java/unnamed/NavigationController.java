package unnamed;

/**
 * The application object: it makes the parts of the program and turns each GPS fix into the
 * navigation state.
 */
public class NavigationController extends Controller {

    static NavigationController instance;

    public NavigationState state = new NavigationState();

    public ScreenManager screens;

    Surface surface = new Surface();

    MapView mapView = new MapView(surface);

    public NavigationController() {
        instance = this;
        screens = this;
        engine = this;
        location = new Location(mapView, this);
        task = new BackgroundTask();
        core = new MapHost(this);
        updateGuidance();
    }

    /** The guidance screen was hidden: the wait for a fix ends. */
    public void release() {
        task.cancel();
    }

    /** A void fix (the receiver has none) moves the status time alone. */
    void onFix(GpsFix fix) {
        state.gpsStatus.timestamp = fix.time;
        if (!fix.isValid()) {
            return;
        }
        GpsFix shown = location.lastFix;
        state.locationX = shown.x;
        state.locationY = shown.y;
        state.hasLocation = true;
        if (state.gpsStatus.state != 1) {
            state.guidance.setIconId(1);
        }
        state.gpsStatus.state = 1;
        task.items = null;
        if (core.waiting) {
            core.requestFix();
        }
        updateGuidance();
    }

    /**
     * With a route the heading points to the destination, whose label and distance are shown;
     * without one it is the GPS course.
     */
    void updateGuidance() {
        GuidanceData g = state.guidance;
        String status = Strings.text(331);
        Place destination = core.destination;
        if (state.routeActive && destination != null && state.hasLocation) {
            double scale = Math.cos(Math.toRadians(state.locationY / 1000000.0));
            double dx = (destination.longitude - state.locationX) * scale;
            double dy = destination.latitude - state.locationY;
            int metres = (int) (Math.sqrt(dx * dx + dy * dy) * MapHost.METRES_PER_MICRODEGREE);
            String info = metres < 1000 ? metres + " m" : metres / 1000 + "." + metres % 1000 / 100 + " km";
            g.update(FixedMath.atan2((int) dy, (int) dx), destination.label(true), info, destination.icon(true), status);
        } else {
            int course = location.lastFix.heading;
            g.update((450 - course) % 360, null, null, null, status);
        }
    }
}
