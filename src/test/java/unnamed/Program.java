package unnamed;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the program headless in MicroEmulator, once per test class, and presses its keys.
 */
final class Program {

    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static void start(String... extra) {
        final String[] args = new String[extra.length + 7];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(new String[] {"--rms", "memory", "--propertiesjad", "bluelava.jad",
            "--appclassloader", "system", "unnamed.bluelava"}, 0, args, extra.length, 7);
        Thread t = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        waitFor(new Condition() {
            public boolean holds() {
                return bluelava.screenStack != null && bluelava.currentScreen() != null && bluelava.eventsEnabled;
            }
        });
    }

    static void waitFor(Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A game action (Canvas.UP ...), a soft key (-6, -7) or a Canvas key code. */
    static int code(int key) {
        return key >= 1 && key <= 12 ? bluelava.canvas.getKeyCode(key) : key;
    }

    static void press(int key) {
        bluelava.canvas.keyPressed(code(key));
    }

    static void release(int key) {
        bluelava.canvas.keyReleased(code(key));
    }

    static void click(int key) {
        press(key);
        release(key);
    }

    static an top() {
        return bluelava.currentScreen();
    }
}
