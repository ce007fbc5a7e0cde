package unnamed;

/**
 * The program's settings. The first four are kept in the preferences; gpsEnabled, panEnabled and
 * compact come from the MIDlet attributes at each start.
 */
public final class Settings {

    public static boolean lightTheme = true;

    public static boolean soundOn = true;

    public static boolean snapToRoads;

    public static int currentScreen;

    /** Set when snapToRoads changes, so that the position is snapped again. */
    public static boolean changed;

    public static boolean gpsEnabled;

    public static boolean panEnabled;

    public static boolean compact;

    public static int backgroundColor = 0xFFFFFF;

    /** Keeps the screen to start with next time. */
    public static void setCurrentScreen(int id) {
        currentScreen = id;
        bluelava.savePrefs();
    }
}
