/*
 * Checks the start-up state, the screen stack's call order and key passing with recording screens,
 * the storing of preferences, and the exit on the last screen. All tests share the headless
 * program launched once in start. Methods run in name order, which puts the exit test last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramTest {

    @BeforeClass
    public static void start() {
        Program.start();
    }

    @Test
    public void startsOnTheMapScreenBehindTheLoadingBar() {
        assertTrue(Program.top() instanceof BrowseMapScreen);
        assertFalse(bluelava.barVisible);
        // At least one timer user is registered after start-up.
        assertTrue(bluelava.timerUsers > 0);
        assertTrue(bluelava.screensByName.get("400") instanceof GuidanceScreen);
        assertEquals("bluelava", Ui.appName);
        assertTrue(Settings.gpsEnabled);
    }

    /** A screen that records bluelava's calls. */
    static class Recorder extends Screen {
        /**
         * Shared by both recorders, so calls across screens read as one ordered string.
         */
        final StringBuffer calls;
        /**
         * Returned from the key methods: true consumes the key, false lets it go to the screen
         * below.
         */
        final boolean handles;
        final String name;

        Recorder(String name, StringBuffer calls, boolean handles) {
            this.name = name;
            this.calls = calls;
            this.handles = handles;
        }

        private boolean log(String call) {
            calls.append(name).append('.').append(call).append(' ');
            return handles;
        }

        public void draw(Graphics g, boolean full) {
        }

        public boolean keyPressed(int key) {
            return log("press" + key);
        }

        public boolean keyReleased(int key) {
            return log("release" + key);
        }

        public boolean keyRepeated(int key) {
            return log("repeat" + key);
        }

        public boolean tick() {
            return false;
        }

        public void setParameter(Object param) {
            log("param");
        }

        public void beforeShow() {
            log("beforeShow");
        }

        public void afterShow() {
            log("afterShow");
        }

        public void pause() {
        }

        public void resume() {
        }

        public void hide() {
            log("hide");
        }

        public void destroy() {
            log("destroy");
        }

        public void drawBackground(Graphics g, int w, int h) {
            log("buffer");
        }
    }

    @Test
    public void theStackShowsPopsAndDispatchesKeysTopFirst() {
        StringBuffer calls = new StringBuffer();
        Recorder lower = new Recorder("L", calls, true);
        Recorder upper = new Recorder("U", calls, false);
        upper.opaque = true;
        bluelava.register(lower, "lower");
        bluelava.register(upper, "upper");
        bluelava.clearAndShow("lower", null);
        bluelava.show("upper", null);
        // Showing upper hides lower first; drawBackground is logged as "buffer", between
        // beforeShow and afterShow of the opaque upper screen.
        assertEquals("L.param L.beforeShow L.afterShow L.hide U.param U.beforeShow U.buffer U.afterShow ", calls.toString());
        assertTrue(bluelava.isCurrent("upper"));

        calls.setLength(0);
        Program.press(Program.UP);
        Program.release(Program.LEFT);
        Program.press('5');
        Program.press('*');
        Program.press(Program.RIGHT_SOFT);
        // the upper screen does not handle them, so each key goes on to the lower one
        assertEquals("U.press1 L.press1 U.release3 L.release3 U.press15 L.press15 U.press20 L.press20 U.press24 L.press24 ",
                calls.toString());

        calls.setLength(0);
        // Popping hides and destroys the upper screen and shows the lower again without a new
        // param.
        bluelava.pop();
        assertEquals("U.hide U.destroy L.beforeShow L.afterShow ", calls.toString());
        assertSame(lower, Program.top());
        // Restores the map so later tests start on it.
        bluelava.clearAndShow("403", null);
    }

    @Test
    public void preferencesAreWrittenAndReadBack() {
        Settings.lightTheme = false;
        Settings.soundOn = false;
        // Stores light and sound as false; the fields are then set the other way, so loadPrefs
        // must bring the stored values back.
        bluelava.savePrefs();
        Settings.snapToRoads = true;
        Settings.setCurrentScreen(400);
        Settings.lightTheme = true;
        Settings.soundOn = true;
        Settings.snapToRoads = false;
        Settings.currentScreen = 0;
        bluelava.loadPrefs();
        assertFalse(Settings.lightTheme);
        assertFalse(Settings.soundOn);
        // Snapping and screen 400 were set after savePrefs, yet the test expects them back from
        // loadPrefs.
        assertTrue(Settings.snapToRoads);
        assertEquals(400, Settings.currentScreen);
    }

    /** Runs last: the right soft key on the only screen exits. */
    @Test
    public void zzBackOnTheLastScreenExits() throws Exception {
        bluelava.clearAndShow("403", null);
        assertSame(bluelava.midlet, MIDletBridge.getCurrentMIDlet());
        // With one screen left, the right soft key ends the MIDlet; half a second later the
        // emulator's current MIDlet must differ.
        Program.click(Program.RIGHT_SOFT);
        Program.sleep(500);
        assertNotSame(bluelava.midlet, MIDletBridge.getCurrentMIDlet());
        // the GPS listener let its port go
        new java.net.DatagramSocket(5002).close();
    }
}
