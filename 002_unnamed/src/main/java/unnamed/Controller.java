package unnamed;

/** Runs the program. */
public class Controller extends ScreenManager {

    public MapHost core;

    public ay preferences;

    DatagramListener receiver;

    /** False exits: the map data goes, the GPS input stops and the MIDlet ends. */
    public void setRunning(boolean running) {
        if (!running) {
            core.listener.clearData();
            receiver.stop();
            bluelava.exit();
        }
    }
}
