/*
 * Starts the emulated device as a 400-by-320 landscape screen. Painting the canvas must flag the
 * orientation as unsupported and pick the notice text from microedition.locale: German text for
 * de-DE and English text for pt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RotateNoticeTest {

    @BeforeClass
    public static void start() {
        Program.start("--resizableDevice", "400", "320");
    }

    @Test
    public void aWideScreenShowsTheNoticeInTheLocalesLanguageAndOkExits() {
        System.setProperty("microedition.locale", "de-DE");
        bluelava.canvas.paint(Image.createImage(400, 320).getGraphics());
        assertTrue(bluelava.GameCanvas.unsupportedOrientation);
        assertEquals("Diese Gerät-Eigenschaft wird nicht unterstützt,", bluelava.GameCanvas.line1);

        System.setProperty("microedition.locale", "pt");
        bluelava.canvas.paint(Image.createImage(400, 320).getGraphics());
        assertEquals("This device feature is not supported,", bluelava.GameCanvas.line1);

        // After key code -5 and a 500 ms wait, a different MIDlet must be current.
        bluelava.canvas.keyPressed(-5);
        Program.sleep(500);
        assertNotSame(bluelava.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
