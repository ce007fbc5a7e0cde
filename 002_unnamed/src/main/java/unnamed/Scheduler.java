/*
 * Keeps one shared Timer, made on the first schedule, and a list of armed timeouts so that
 * cancelAll can reach them; every method locks the class, as does the timer task before it acts.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Runs timeouts: when one runs out, its target's onCancel gets its id.
 */
public class Scheduler {

    private static Timer timer;

    private static Vector pending = new Vector();

    public static synchronized void schedule(final Timeout t, final DataListener target, int ms) {
        // Scheduling a timeout again first cancels its earlier task, so a Timeout has at most one
        // pending run.
        cancel(t);
        if (timer == null) {
            timer = new Timer();
        }
        t.task = new TimerTask() {
            public void run() {
                synchronized (Scheduler.class) {
                    // A task that was cancelled or replaced after it began to run finds t.task
                    // changed and does nothing.
                    if (t.task != this) {
                        return;
                    }
                    t.task = null;
                    pending.removeElement(t);
                }
                // The callback is handed to the display's event thread and runs outside the lock.
                Display.getDisplay(bluelava.midlet).callSerially(new Runnable() {
                    public void run() {
                        target.onCancel(t.id);
                    }
                });
            }
        };
        pending.addElement(t);
        timer.schedule(t.task, ms);
    }

    public static synchronized void cancel(Timeout t) {
        if (t.task != null) {
            t.task.cancel();
            t.task = null;
            pending.removeElement(t);
        }
    }

    public static synchronized void cancelAll() {
        // Each pass of cancel removes the first element, so the list shrinks and the loop ends.
        while (pending.size() > 0) {
            cancel((Timeout) pending.firstElement());
        }
    }
}
