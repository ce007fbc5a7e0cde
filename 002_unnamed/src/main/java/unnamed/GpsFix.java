package unnamed;

/** A GPS position. */
public final class GpsFix {

    /** Microdegrees of longitude. */
    public int x;

    /** Microdegrees of latitude. */
    public int y;

    /** When it was received, in ms. */
    public long time;

    /** Signal level 0..3. */
    public int signal;

    /** Course in degrees, clockwise from north. */
    public int heading;

    boolean valid;

    public boolean isValid() {
        return valid;
    }

    void copyTo(GpsFix fix) {
        fix.x = x;
        fix.y = y;
        fix.time = time;
        fix.signal = signal;
        fix.heading = heading;
        fix.valid = valid;
    }

    /** The icon of a signal level. */
    public static String iconPath(int signal) {
        return "/i/gps/signal_" + signal + ".png";
    }
}
