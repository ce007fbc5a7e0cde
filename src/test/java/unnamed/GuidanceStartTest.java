package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GuidanceStartTest {

    @Test
    public void aStartOnTheGuidanceScreenEndsByTheRightSoftKey() throws Exception {
        // the preferences go to files in a home of the test's own
        File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        System.setProperty("user.home", home.getPath());
        Program.start("--rms", "file");
        // the guidance screen keeps itself as the screen to start with
        Program.onEventThread(() -> NavigationController.instance.show(400));
        Program.click(Program.RIGHT_SOFT);
        Program.click(Program.RIGHT_SOFT);
        Program.waitFor(() -> MIDletBridge.getCurrentMIDlet() != bluelava.midlet);

        // the next start, in classes of its own as on a phone
        Thread next = new Thread(() -> Headless.main(new String[] {"--rms", "file", "--propertiesjad",
            "bluelava.jad", "--appclasspath", "target/classes", "unnamed.bluelava"}));
        next.setDaemon(true);
        next.start();
        Program.waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.bluelava")
                && MIDletBridge.getCurrentMIDlet() != bluelava.midlet);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Class program = midlet.getClass();
        Program.waitFor(() -> call(program, "currentScreen", null) != null && eventsEnabled(program));
        assertEquals("unnamed.GuidanceScreen", call(program, "currentScreen", null).getClass().getName());
        Object canvas = program.getField("canvas").get(null);
        Display.getDisplay(midlet).callSerially(() -> {
            call(canvas.getClass(), "keyPressed", canvas);
            call(canvas.getClass(), "keyReleased", canvas);
        });
        Program.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Keys reach the screens of that program. */
    private static boolean eventsEnabled(Class program) {
        try {
            return program.getField("eventsEnabled").getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A public method of that class, on target (null: a static one), given the right soft key. */
    private static Object call(Class c, String name, Object target) {
        try {
            for (Method m : c.getMethods()) {
                if (m.getName().equals(name)) {
                    return m.getParameterCount() == 0 ? m.invoke(target) : m.invoke(target, -7);
                }
            }
            throw new IllegalArgumentException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
