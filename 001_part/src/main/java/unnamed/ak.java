package unnamed;

/**
 * The Scheduler under the name bluelava calls on pause.
 */
public class ak extends Scheduler {

    /** Cancels every pending timeout. */
    public static void b() {
        cancelAll();
    }
}
