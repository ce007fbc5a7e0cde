package unnamed;

import java.util.TimerTask;

/** A timeout for the Scheduler. */
public final class Timeout {

    public final int id;

    TimerTask task;

    public Timeout(int id) {
        this.id = id;
    }
}
