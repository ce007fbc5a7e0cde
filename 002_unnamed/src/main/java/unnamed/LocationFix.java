package unnamed;

public final class LocationFix {

    /** 1 when a recent valid fix exists, else 0. */
    public int status;
}
