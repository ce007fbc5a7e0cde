package unnamed;

public final class GpsStatus {

    /** 1 with a fix, 0 without. */
    public int state;

    public long timestamp;
}
