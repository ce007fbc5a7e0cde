package unnamed;

/** Runs the program. */
public class Controller extends ScreenManager {

    public MapHost core;

    public Preferences preferences;

    DatagramListener receiver;

    /** False exits: the map data goes, the GPS input stops and the MIDlet ends. */
    public void setRunning(boolean running) {
        if (!running) {
            // the map screen has its markers once it was laid out
            if (core.createProjection().width > 0) {
                core.listener.clearData();
            }
            receiver.stop();
            bluelava.exit();
        }
    }
}
