package unnamed;

/**
 * The device the program runs on.
 */
public class Platform {

    /** A device with little memory. */
    public static boolean limited;

    public String getPlatform() {
        String platform = System.getProperty("microedition.platform");
        return platform == null ? "" : platform;
    }
}
