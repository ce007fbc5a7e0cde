package unnamed;

public final class Features {

    /** The map data is read from the suite, not fetched. */
    public static boolean offline = true;

    public static boolean locationEnabled = true;

    /** The zoom keys 7 and 9. */
    public static boolean extraEnabled = true;
}
