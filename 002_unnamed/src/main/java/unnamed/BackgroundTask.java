package unnamed;

import java.util.Vector;

/** The wait for a GPS fix; the first valid fix completes it. */
public final class BackgroundTask {

    /** How long the wait lasts. */
    static final long WAIT_MILLIS = 60000L;

    /** Non-null while waiting. */
    public Vector items;

    /** When the wait ends, in ms; -1 never. */
    public long expiresAt = -1L;

    public void start() {
        items = new Vector();
        expiresAt = System.currentTimeMillis() + WAIT_MILLIS;
    }

    public void cancel() {
        items = null;
    }
}
