package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/**
 * Repeats a key for a screen. Codes are action << 16 | released, with the actions 1 up, 2 left,
 * 3 down, 4 right and 5 fire.
 */
public final class KeyRepeater {

    private static Timer timer;

    private final BaseScreen screen;

    private TimerTask task;

    private int repeatPeriod;

    private int repeatCount = 1;

    public KeyRepeater(BaseScreen screen) {
        this.screen = screen;
    }

    /**
     * The code fires after delay ms, then every period ms (0: the period set by setRepeat) until
     * stop().
     */
    public synchronized void queue(final int code, int delay, final int period) {
        stop();
        if (timer == null) {
            timer = new Timer();
        }
        task = new TimerTask() {
            public void run() {
                final TimerTask current = this;
                // delivered on the event thread, in turn with the keys
                Display.getDisplay(bluelava.midlet).callSerially(new Runnable() {
                    public void run() {
                        fire(current, code, period);
                    }
                });
            }
        };
        timer.schedule(task, delay);
    }

    /** Each later firing comes after period ms and delivers the code count times. */
    public synchronized void setRepeat(int period, int count) {
        repeatPeriod = period;
        repeatCount = count;
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void fire(TimerTask current, int code, int period) {
        int count;
        synchronized (this) {
            if (task != current) {
                return;
            }
            count = repeatCount;
        }
        if ((code & 0xFFFF) != 0) {
            stop();
            screen.keyAction(code >> 16, 2);
            return;
        }
        for (int i = 0; i < count; i++) {
            if (((KeyHandler) screen).moveByKey(code) == -1) {
                stop();
                return;
            }
        }
        synchronized (this) {
            if (task == current) {
                int next = period > 0 ? period : repeatPeriod;
                if (next > 0) {
                    queue(code, next, period);
                }
            }
        }
    }
}
