package unnamed;

/** Shows the screens. */
public class ScreenManager extends AppContext {

    public BackgroundTask task;

    public Controller engine;

    private int armed = -1;

    /** Shows the screen registered under that id unless it is on top already. */
    public void show(int id) {
        String name = String.valueOf(id);
        if (bluelava.screensByName.get(name) != null && !bluelava.isCurrent(name)) {
            bluelava.show(name, null);
        }
    }

    /** Pops the top screen, or exits when it is the last one. */
    public void goBack() {
        if (bluelava.screenStack.size() > 1) {
            bluelava.pop();
        } else {
            engine.setRunning(false);
        }
    }

    public void showPrevious() {
        goBack();
    }

    /** Replaces the top screen by the map centred between the route's ends. */
    public void showOverview() {
        engine.core.centreOnRoute();
        bluelava.replace(String.valueOf(403), null);
    }

    public void pressKey(int context) {
        armed = context;
    }

    public void releaseKey(int context) {
        if (armed == context) {
            armed = -1;
            goBack();
        }
    }

    /** True once a GPS position is known. */
    public boolean isReady() {
        return location.lastFix.isValid();
    }

    /** Copies the newest valid fix taken at or before timestamp into fix. */
    public boolean readFix(GpsFix fix, long timestamp) {
        GpsFix last = location.lastFix;
        if (!last.isValid() || last.time > timestamp) {
            return false;
        }
        last.copyTo(fix);
        return true;
    }
}
