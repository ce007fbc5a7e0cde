package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The program's canvas as part 002 knows it; bluelava.GameCanvas extends it.
 */
public abstract class AppCanvas extends Canvas {

    public Platform device = new Platform();

    public void setSoundEnabled(boolean on) {
        Settings.soundOn = on;
        bluelava.savePrefs();
    }

    /** The status icon of that id, for the light or the dark theme. */
    public Image getIcon(int id, String name, boolean light) {
        return Images.load("/i/status/" + (light ? "light_" : "dark_") + id + ".png", true);
    }
}
