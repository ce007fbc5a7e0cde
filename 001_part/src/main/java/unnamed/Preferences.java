/*
 * Starts the program and keeps its four saved settings. start reads the boolean application
 * properties after bluelava.loadPrefs, builds the NavigationController, registers two screens
 * under their ids as strings, starts the datagram listener and then shows the saved screen. read
 * and write must keep the same field order, and each save method sets its field before calling
 * bluelava.savePrefs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The settings object: starts the program and reads and writes the preferences.
 */
public class Preferences {

    /** Starts the program behind the loading bar. */
    public void start() {
        bluelava.initBar();
        bluelava.tickBar();
        bluelava.loadPrefs();
        // attribute gives true only for the exact text "true", so a property that is missing or
        // written differently leaves the flag off.
        Settings.gpsEnabled = attribute("gpsEnabled");
        Settings.panEnabled = attribute("panEnabled");
        Settings.compact = attribute("compact");
        bluelava.debugVisible = attribute("debugVisible");
        Ui.appName = bluelava.midlet.getAppProperty("MIDlet-Name");
        bluelava.tickBar();
        // The controller is built before the screens because BaseScreen's constructor reads
        // NavigationController.instance.
        NavigationController app = new NavigationController();
        app.preferences = this;
        bluelava.tickBar();
        bluelava.register(new BrowseMapScreen(403, app.core, null), String.valueOf(403));
        bluelava.register(new GuidanceScreen(400, app), String.valueOf(400));
        bluelava.tickBar();
        app.receiver = new DatagramListener();
        // The location is handed over before start is called on the listener.
        app.receiver.location = app.location;
        app.receiver.start(Thread.NORM_PRIORITY);
        bluelava.hideBar();
        bluelava.startTimer();
        int screen = Settings.currentScreen;
        // A saved id with no screen registered under its string falls back to 403, the map screen
        // registered above.
        if (bluelava.screensByName.get(String.valueOf(screen)) == null) {
            screen = 403;
        }
        bluelava.clearAndShow(String.valueOf(screen), null);
    }

    private static boolean attribute(String name) {
        return "true".equals(bluelava.midlet.getAppProperty(name));
    }

    /**
     * The record is three booleans and then an int, in the order write stores them, so changing
     * one method without the other misreads every later field.
     */
    public void read(DataInputStream in) throws IOException {
        Settings.lightTheme = in.readBoolean();
        Settings.soundOn = in.readBoolean();
        Settings.snapToRoads = in.readBoolean();
        Settings.currentScreen = in.readInt();
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(Settings.lightTheme);
        out.writeBoolean(Settings.soundOn);
        out.writeBoolean(Settings.snapToRoads);
        out.writeInt(Settings.currentScreen);
    }

    /** The defaults. */
    public void setDefaults() {
        Settings.lightTheme = true;
        Settings.soundOn = true;
        Settings.snapToRoads = false;
        // 403 makes the map screen the first one shown.
        Settings.currentScreen = 403;
    }

    public void saveSnapToRoads(boolean on) {
        // The field is set before savePrefs so the save sees the new value.
        Settings.snapToRoads = on;
        bluelava.savePrefs();
    }

    public void saveLightTheme(boolean on) {
        Settings.lightTheme = on;
        bluelava.savePrefs();
    }
}
