/*
 * Runs the program under MicroEmulator's headless launcher and gives tests blocking helpers. start
 * launches it on a daemon thread and polls until a screen is shown with events on. onEventThread
 * queues work with callSerially and waits; press, release, click and settle build on it, so test
 * actions take turns with the program's own event-thread calls. get and getInt read private fields
 * by reflection. waitFor, and settle through it, fail with an AssertionError after 20 seconds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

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
        // Seven fixed entries plus the extras: the two RMS options, then the extras, then JAD,
        // class loader and MIDlet class. With no extras: --rms memory --propertiesjad bluelava.jad
        // --appclassloader system unnamed.bluelava.
        final String[] args = new String[extra.length + 7];
        args[0] = "--rms";
        args[1] = "memory";
        System.arraycopy(extra, 0, args, 2, extra.length);
        System.arraycopy(new String[] {"--propertiesjad", "bluelava.jad", "--appclassloader", "system",
            "unnamed.bluelava"}, 0, args, extra.length + 2, 5);
        Thread t = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // Daemon, so the emulator thread does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // Returns once the stack exists, a screen is current and events are on, so keys sent
        // afterwards reach a screen.
        waitFor(new Condition() {
            public boolean holds() {
                return bluelava.screenStack != null && bluelava.currentScreen() != null && bluelava.eventsEnabled;
            }
        });
    }

    static void waitFor(Condition c) {
        // Polls every 20 ms.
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
        // Values 1 to 12 are taken as game actions and mapped to the canvas key code; anything
        // else, such as '5' (53) or -7, passes unchanged.
        return key >= 1 && key <= 12 ? bluelava.canvas.getKeyCode(key) : key;
    }

    /** Runs r on the event thread, in turn with the keys and the program's own calls, and waits. */
    static void onEventThread(final Runnable r) {
        // done is set in finally, so the wait ends even if r throws; that exception stays on the
        // event thread. After 20 s the method returns whether r has run or not.
        final Object lock = new Object();
        final boolean[] done = new boolean[1];
        Display.getDisplay(bluelava.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    synchronized (lock) {
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            }
        });
        // Waits in 100 ms steps, so a notify sent before the wait costs at most 100 ms.
        synchronized (lock) {
            long end = System.currentTimeMillis() + 20000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    static void press(final int key) {
        onEventThread(new Runnable() {
            public void run() {
                bluelava.canvas.keyPressed(code(key));
            }
        });
    }

    static void release(final int key) {
        onEventThread(new Runnable() {
            public void run() {
                bluelava.canvas.keyReleased(code(key));
            }
        });
    }

    /** Waits until the map is drawn and its report has reached the screen. */
    static void settle() {
        waitFor(new Condition() {
            public boolean holds() {
                // An empty call first lets work already queued on the event thread run before idle
                // and busy are checked.
                onEventThread(new Runnable() {
                    public void run() {
                    }
                });
                return NavigationController.instance.core.isIdle()
                        && !(top() instanceof BaseScreen && ((BaseScreen) top()).isBusy());
            }
        });
    }

    /** A field of o or of its classes, private ones too. */
    static Object get(Object o, String name) {
        // Walks up from the object's own class; the first class declaring the name wins, and
        // IllegalArgumentException follows if none does.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // in a superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    static int getInt(Object o, String name) {
        // The field must hold an int; the value is unboxed.
        return ((Integer) get(o, name)).intValue();
    }

    static void click(int key) {
        // Two separate event-thread calls, so anything queued between them runs between press and
        // release.
        press(key);
        release(key);
    }

    static Screen top() {
        return bluelava.currentScreen();
    }
}
