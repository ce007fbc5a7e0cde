/*
 * Runs a MIDlet whose full-screen canvas passes painting, key events and timer ticks to a stack of
 * Screen objects held in a Vector, with index 0 as the top. Screens are registered by name in a
 * hashtable. show, replace, pop and clearAndShow then move them on and off the stack, calling
 * hide, destroy, setParameter, beforeShow, drawBackground and afterShow in a fixed order. While a
 * change runs, eventsEnabled is false, so mapKey returns 0 and keys are dropped. All state is
 * static and shared: the canvas, back buffer, stack, timer count and progress bar fields. startApp
 * must run before any screen call, because it creates the canvas and back buffer those calls use.
 */
package unnamed;

import com.joybits.demomaker.runtime.midp20.DemoMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class bluelava extends MIDlet {

    /**
     * Created by the constructor, filled by loadPrefs from record 1 of the "prefs" store, and
     * written back there by savePrefs.
     */
    public static Preferences settings;
    public static MIDlet midlet;
    public static bluelava instance;
    public static GameCanvas canvas;
    public static Image backBuffer;
    public static Hashtable screensByName;
    /**
     * Keys and timer ticks are offered to screens from index 0 downward, and the first screen that
     * returns true stops the walk.
     */
    public static Vector screenStack;
    public static boolean debugVisible = false;
    public static Timer timer;
    /**
     * Counts startTimer calls not yet matched by stopTimer; the shared Timer exists only while
     * this is above zero.
     */
    public static int timerUsers;
    /**
     * Once set, every later startApp call returns right after DemoMessage.startApp.
     */
    public static boolean appStarted = false;
    public boolean paused = false;
    public boolean initialized = false;
    public boolean shown;
    /**
     * barIndex moves between 0 and 7 and is the lit position; barSegments is the pixel width of
     * one position, so the track is barSegments * 8 wide.
     */
    public static int barIndex;
    public static int barSegments;
    public static int barX;
    public static int barY;
    public static int barStep;
    public static boolean barVisible;
    /**
     * False until the first show and during every stack change, which makes mapKey return 0 so no
     * screen sees keys then.
     */
    public static boolean eventsEnabled = false;

    /**
     * Reports a fixed height of 320 whatever the device size, and paints either an orientation
     * message or the screen stack.
     */
    public static class GameCanvas extends AppCanvas {

        public boolean fullRedraw;
        public boolean needFullScreen = true;
        public static String line1;
        public static String line2;
        public static String line3;
        public static boolean unsupportedOrientation = false;

        public final int getHeight() {
            return 320;
        }

        /**
         * Because getHeight is fixed at 320, the message branch runs when the canvas is wider than
         * 320 pixels. It also sets unsupportedOrientation so that keyPressed exits on key -5.
         */
        public final void paint(Graphics g) {
            if (bluelava.canvas.getHeight() < this.getWidth()) {
                unsupportedOrientation = true;
                Language.current(); // load current language
                g.setClip(0, 0, this.getWidth(), bluelava.canvas.getHeight());

                // fill background
                g.setColor(0x000000);
                g.fillRect(0, 0, this.getWidth(), bluelava.canvas.getHeight());
                g.setColor(0xffffff);

                // Any language code other than these four gets the English text.
                if (Language.current().equals("fr")) {
                    line1 = "Cette fonctionnalité n’est pas supportée,";
                    line2 = "veuillez tourner l’écran et redémarrer le jeu.";
                    line3 = "";
                } else if (Language.current().equals("it")) {
                    line1 = "Questa funzionalità non è supportata,";
                    line2 = "prego ruotare lo schermo ed avviare il gioco.";
                    line3 = "";
                } else if (Language.current().equals("de")) {
                    line1 = "Diese Gerät-Eigenschaft wird nicht unterstützt,";
                    line2 = "rotieren Sie bitte den Bildschirm und starten";
                    line3 = " Sie das Spiel neu.";
                } else if (Language.current().equals("es")) {
                    line1 = "Esta funcionalidad no es soportada,";
                    line2 = "por favor gire la pantalla y reinicie el juego.";
                    line3 = "";
                } else {
                    line1 = "This device feature is not supported,";
                    line2 = "please rotate the screen and restart the game.";
                    line3 = "";
                }

                Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                g.setFont(f);
                int fHeight = f.getHeight();

                // With a font height of 20, line2 sits at y = (320 - 40) / 2 = 140, line1 at 120,
                // line3 at 160 and "OK" at 300. Each line is centred horizontally with anchor 0,
                // which MIDP treats as top-left.
                g.drawString(line1, (this.getWidth() - f.stringWidth(line1)) / 2, (bluelava.canvas.getHeight() - 2 * fHeight) / 2 - fHeight, 0);
                g.drawString(line2, (this.getWidth() - f.stringWidth(line2)) / 2, (bluelava.canvas.getHeight() - 2 * fHeight) / 2, 0);
                g.drawString(line3, (this.getWidth() - f.stringWidth(line3)) / 2, (bluelava.canvas.getHeight() - 2 * fHeight) / 2 + fHeight, 0);
                g.drawString("OK", (this.getWidth() - f.stringWidth("OK")) / 2, bluelava.canvas.getHeight() - fHeight, 0);
                return;
            }

            // Full-screen mode is requested again once, on the first normal paint.
            if (needFullScreen == true) {
                this.setFullScreenMode(true);
                needFullScreen = false;
            }

            try {
                // refreshFull sets this flag, and it is cleared before drawing. Later plain
                // repaints draw only the top screen, with draw(g, false). An empty stack instead
                // shows the back buffer and the loading bar.
                if (fullRedraw) {
                    fullRedraw = false;
                    int cnt = screenStack.size();
                    int draw;
                    // Index 0 is the top of the stack. This scan stops at the first screen whose
                    // opaque flag is set, or at the bottom screen. The next loop then paints from
                    // that screen up to index 0, so the top screen is painted last. With an empty
                    // stack, elementAt(0) throws inside the try and nothing is drawn.
                    for (draw = 0; draw < cnt - 1 && !((Screen) screenStack.elementAt(draw)).opaque; ++draw) {
                    }
                    for (int i = draw; i >= 0; --i) {
                        ((Screen) screenStack.elementAt(i)).draw(g, true);
                    }
                    drawDebug(g);
                } else {
                    Screen cs = bluelava.currentScreen();
                    if (cs != null) {
                        cs.draw(g, false);
                    } else {
                        if (backBuffer != null) {
                            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        drawBar(g);
                    }
                    drawDebug(g);
                }
            } catch (Exception e) {
            }
        }

        public final void keyRepeated(int key) {
            key = mapKey(key);
            if (key != 0) {
                int cnt = screenStack.size();
                for (int i = 0; i < cnt; ++i) {
                    if (((Screen) screenStack.elementAt(i)).keyRepeated(key)) {
                        break;
                    }
                }
            }
        }

        public final void keyPressed(int key) {
            lastKey = key;
            // On the orientation message, raw key -5 exits, but the key still goes on to mapKey
            // and the screens, since nothing returns here.
            if (unsupportedOrientation && key == -5) {
                exit();
            }

            key = mapKey(key);

            if (key != 0) {
                int cnt = screenStack.size();
                for (int i = 0; i < cnt; ++i) {
                    if (((Screen) screenStack.elementAt(i)).keyPressed(key)) {
                        break;
                    }
                }
            }
        }

        public final void keyReleased(int key) {
            key = mapKey(key);

            if (key != 0) {
                int cnt = screenStack.size();
                for (int i = 0; i < cnt; ++i) {
                    if (((Screen) screenStack.elementAt(i)).keyReleased(key)) {
                        break;
                    }
                }
            }
        }

        /**
         * resume only acts while paused, so a show after hideNotify restores the top screen and
         * forces a full redraw.
         */
        public final void showNotify() {
            if (!instance.shown) {
                instance.resume();
            }
        }

        /**
         * Pauses the top screen and cancels every Scheduler task; pauseApp does nothing, so this
         * is the pause path.
         */
        public final void hideNotify() {
            instance.pause();
        }
    }

    public static final void drawDebug(Graphics g) {

        // Clipped to 240 by 297, it prints the raw code of the last pressed key in red at the
        // top-left.
        if (debugVisible == true) {
            g.setClip(0, 0, 240, 297);
            g.setColor(255, 0, 0);
            g.drawString("KeyPressed = " + lastKey, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

    }
    public static int lastKey;

    /**
     * Stores itself in both midlet and instance and creates an empty registry and stack. The
     * canvas and back buffer do not exist until startApp.
     */
    public bluelava() {
        midlet = this;
        instance = this;
        timerUsers = 0;

        screensByName = new Hashtable();
        screenStack = new Vector();
        settings = new Preferences();
    }

    /**
     * DemoMessage.startApp runs on every call, before the started check.
     */
    public final void startApp() throws MIDletStateChangeException {
        DemoMessage.startApp(this);
        if (appStarted) {
            return;
        }
        appStarted = true;
        shown = false;
        if (paused || initialized) {
            resume();
            return;
        }

        initialized = true;
        Display dis = Display.getDisplay(this);
        bluelava.canvas = new GameCanvas();
        bluelava.canvas.setFullScreenMode(true);
        dis.setCurrent(bluelava.canvas);
        // The back buffer is the canvas width by the fixed height of 320. Screens with the opaque
        // flag draw into it.
        bluelava.backBuffer = Image.createImage(bluelava.canvas.getWidth(), bluelava.canvas.getHeight());
        // Runs only after the canvas and back buffer exist, so anything it starts can draw.
        settings.start();
    }

    public final void pauseApp() {
    }

    /**
     * The guard makes repeated calls harmless. Only the top screen gets pause(), and with an empty
     * stack the Scheduler is still cancelled.
     */
    public final void pause() {
        if (paused) {
            return;
        }
        paused = true;

        Screen cs = null;
        try {
            cs = (Screen) screenStack.firstElement();
        } catch (NoSuchElementException e) {
        }

        if (cs != null) {
            cs.pause();
        }
        Scheduler.cancelAll();
    }

    /**
     * With an empty stack this clears paused and returns without a redraw.
     */
    public final void resume() {
        if (!paused) {
            return;
        }
        paused = false;

        Screen cs = null;
        try {
            cs = (Screen) screenStack.firstElement();
        } catch (NoSuchElementException e) {
            return;
        }
        if (cs != null) {
            cs.resume();
            refreshFull();
        }
    }

    /**
     * Clears initialized and removes the canvas from the display; the static screen state is left
     * as it is.
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        initialized = false;
        Display dis = Display.getDisplay(this);
        dis.setCurrent(null);
    }

    public static final Screen currentScreen() {
        Screen cs = null;
        try {
            cs = (Screen) screenStack.firstElement();
        } catch (NoSuchElementException e) {
            return null;
        }
        return cs;
    }

    /**
     * Compares object identity of the registered screen with the top one. An unknown name or an
     * empty stack gives false.
     */
    public static final boolean isCurrent(String screenName) {
        Screen ns = null;
        try {
            ns = (Screen) screensByName.get(screenName);
            Screen cs = (Screen) screenStack.firstElement();
            if (ns == cs) {
                return true;
            }
        } catch (NoSuchElementException e) {
            return false;
        }
        return false;
    }

    /**
     * Registering a name again replaces the earlier screen; the show family finds only registered
     * names.
     */
    public static final void register(Screen s, String name) {
        screensByName.put(name, s);
    }

    /**
     * The outgoing top screen gets hide(). The new screen gets setParameter(param) and
     * beforeShow(), is pushed on top, redraws the back buffer if its opaque flag is set, and then
     * gets afterShow(). An unregistered name leaves the old screen on the stack after its hide().
     */
    public static synchronized final void show(String screenName, Object param) {
        eventsEnabled = false;
        try {
            Screen cs = (Screen) screenStack.firstElement();
            cs.hide();
        } catch (Exception e) {
        }
        Screen ns = (Screen) screensByName.get(screenName);
        if (ns != null) {
            ns.setParameter(param);
            ns.beforeShow();
            screenStack.insertElementAt(ns, 0);
            if (ns.opaque) {
                ns.drawBackground(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
            }
            ns.afterShow();
            // A plain refresh leaves fullRedraw unset, so only the new top screen paints itself
            // over what is already on the canvas.
            refresh();
        }
        eventsEnabled = true;
    }

    /**
     * Everything runs in one try. If only one screen is on the stack, the second firstElement
     * throws after that screen is removed and destroyed. The stack is then left empty, with no
     * beforeShow, afterShow or redraw, and events are still re-enabled.
     */
    public static synchronized final void pop() {
        eventsEnabled = false;
        try {
            Screen cs = (Screen) screenStack.firstElement();
            cs.hide();
            // Read before removal, because the back buffer needs repainting only if the leaving
            // screen had drawn into it.
            boolean background = cs.opaque;
            screenStack.removeElement(cs);
            cs.destroy();
            System.gc();
            cs = (Screen) screenStack.firstElement();
            cs.beforeShow();
            // The popped screen had drawn into the back buffer, so the topmost remaining screen
            // with the opaque flag redraws it.
            if (background) {
                int cnt = screenStack.size();
                for (int i = 0; i < cnt; ++i) {
                    Screen ns = (Screen) screenStack.elementAt(i);
                    if (ns.opaque) {
                        ns.drawBackground(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
                        break;
                    }
                }
            }
            cs.afterShow();
            bluelava.refreshFull();
        } catch (Exception e) {
        }
        eventsEnabled = true;
    }

    /**
     * The top screen is hidden, removed and destroyed even when screenName is unregistered, and
     * then nothing takes its place. A full redraw follows, so screens below the new one also
     * repaint.
     */
    public static synchronized final void replace(String screenName, Object param) {
        eventsEnabled = false;
        try {
            Screen cs = (Screen) screenStack.firstElement();
            cs.hide();
            screenStack.removeElement(cs);
            cs.destroy();
            System.gc();
        } catch (Exception e) {
        }

        Screen ns = (Screen) screensByName.get(screenName);
        if (ns != null) {
            ns.setParameter(param);
            ns.beforeShow();
            screenStack.insertElementAt(ns, 0);
            if (ns.opaque) {
                ns.drawBackground(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
            }
            ns.afterShow();
            refreshFull();
        }
        eventsEnabled = true;
    }

    /**
     * If screenName is unregistered, the stack is left empty and paint falls back to the back
     * buffer and bar.
     */
    public static synchronized final void clearAndShow(String screenName, Object param) {
        eventsEnabled = false;
        try {
            // Every screen gets hide() and then destroy() as it leaves, top first.
            while (screenStack.size() > 0) {
                Screen cs = (Screen) screenStack.firstElement();
                cs.hide();
                screenStack.removeElement(cs);
                cs.destroy();
            }
            System.gc();
        } catch (Exception e) {
        }

        Screen ns = (Screen) screensByName.get(screenName);
        if (ns != null) {
            ns.setParameter(param);
            ns.beforeShow();
            screenStack.insertElementAt(ns, 0);
            if (ns.opaque) {
                ns.drawBackground(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
            }
            ns.afterShow();
            refreshFull();
        }
        eventsEnabled = true;
    }

    /**
     * Only the first user creates the Timer, which ticks every 200 ms after a 200 ms delay; later
     * callers just raise the count. Each tick is offered to screens top-down until one returns
     * true.
     */
    public static final void startTimer() {
        if (timerUsers == 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    // A tick that runs after the count has reached zero does nothing.
                    if (timerUsers > 0) {
                        int cnt = screenStack.size();

                        for (int i = 0; i < cnt; ++i) {
                            if (((Screen) screenStack.elementAt(i)).tick()) {
                                break;
                            }
                        }
                    }
                }
            }, 200, 200);
        }
        bluelava.timerUsers++;
    }

    /**
     * The same as startTimer(), with millis as both delay and period. If a timer already runs,
     * millis is ignored. java.util.Timer rejects a period that is zero or less.
     */
    public static final void startTimer(int millis) {
        if (timerUsers == 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    if (timerUsers > 0) {
                        int cnt = screenStack.size();

                        for (int i = 0; i < cnt; ++i) {
                            if (((Screen) screenStack.elementAt(i)).tick()) {
                                break;
                            }
                        }
                    }
                }
            }, millis, millis);
        }
        timerUsers++;
    }

    /**
     * Calls at zero are ignored. The last matching stop cancels the Timer and nulls it, so the
     * next startTimer builds a fresh one.
     */
    public static final void stopTimer() {
        if (timerUsers > 0) {
            --timerUsers;
            if (timerUsers <= 0) {
                timerUsers = 0;
                timer.cancel();
                timer = null;
            }
        }
    }

    public static final void exit() {
        DemoMessage.notifyDestroyed();
    }

    /**
     * Returns 0 for "no key" when events are disabled or the code has no mapping; every key
     * handler skips 0. Soft keys -6 and -7 become 23 and 24.
     */
    public static final int mapKey(int key) {
        if (!eventsEnabled) {
            return 0;
        }
        if (key == -6) {
            return 23;
        }
        if (key == -7) {
            return 24;
        }
        // KEY_NUM0 to KEY_NUM9 map to 10 to 19, KEY_STAR to 20 and KEY_POUND to 21.
        switch (key) {
            // Number keys are matched before game actions, so the key '2' gives 12 even on devices
            // where it also means UP.
            case Canvas.KEY_NUM0: {
                return 10;
            }
            case Canvas.KEY_NUM1: {
                return 11;
            }
            case Canvas.KEY_NUM2: {
                return 12;
            }
            case Canvas.KEY_NUM3: {
                return 13;
            }
            case Canvas.KEY_NUM4: {
                return 14;
            }
            case Canvas.KEY_NUM5: {
                return 15;
            }
            case Canvas.KEY_NUM6: {
                return 16;
            }
            case Canvas.KEY_NUM7: {
                return 17;
            }
            case Canvas.KEY_NUM8: {
                return 18;
            }
            case Canvas.KEY_NUM9: {
                return 19;
            }
            case Canvas.KEY_POUND: {
                return 21;
            }
            case Canvas.KEY_STAR: {
                return 20;
            }
            default: {
                // Other codes go through the device's game-action mapping: up 1, down 2, left 3,
                // right 4, fire 5, anything else 0.
                int game = canvas.getGameAction(key);
                switch (game) {
                    case Canvas.UP: {
                        return 1;
                    }
                    case Canvas.DOWN: {
                        return 2;
                    }
                    case Canvas.LEFT: {
                        return 3;
                    }
                    case Canvas.RIGHT: {
                        return 4;
                    }
                    case Canvas.FIRE: {
                        return 5;
                    }
                }
                return 0;
            }
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so callers return after the frame is
     * drawn.
     */
    public static final void refresh() {
        bluelava.canvas.repaint();
        bluelava.canvas.serviceRepaints();
    }

    public static final void refreshFull() {
        bluelava.canvas.fullRedraw = true;
        bluelava.refresh();
    }

    public static final int getCanvasWidth() {
        return canvas.getWidth();
    }

    /**
     * Matches GameCanvas.getHeight so layout math uses the same fixed 320.
     */
    public static final int getCanvasHeight() {
        return 320;
    }

    /**
     * Reads Preferences from record 1 of the "prefs" store, which is created if absent.
     */
    public static final void loadPrefs() {

        RecordStore rs = null;
        try {
            // A missing record 1 makes this throw, and then settings.setDefaults() runs instead of
            // reading.
            rs = RecordStore.openRecordStore("prefs", true);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            settings.read(dis);
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            settings.setDefaults();
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }

    }

    /**
     * Preferences are serialized to bytes before the store is opened; an exception at any step
     * abandons the save with no report.
     */
    public static final void savePrefs() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            settings.write(dos);
            dos.close();
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("prefs", true);
            /* Scrive il record con dati nuovi o aggiunge
             * nuovo pezzo se non esiste gia'. */
            try {
                // An empty store gets the data appended as record 1. If record 1 is missing,
                // setRecord throws and addRecord is used instead. Any other failure drops the save
                // silently.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * For a 240-pixel canvas, barSegments = 236 / 8 = 29, the track is 232 wide, barX = (240 -
     * 232) / 2 = 4 and barY = 314.
     */
    public static final void initBar() {
        barIndex = 0;
        barStep = 1;
        barSegments = (getCanvasWidth() - 4) / 8;
        barX = (getCanvasWidth() - barSegments * 8) / 2;
        barY = getCanvasHeight() - 6;
        barVisible = true;
    }

    public static final void hideBar() {
        barVisible = false;
    }

    /**
     * The repaint happens before the index moves, so each frame shows the previous position.
     */
    public static final void tickBar() {
        bluelava.refresh();
        barIndex += barStep;
        // The index bounces: from 7 it overshoots to 8 and is set to 6 going down; from 0 it
        // reaches -1 and is set to 1 going up. The sequence is 0..7, 6..0, 1...
        if (barIndex >= 8) {
            barIndex = 6;
            barStep = -1;
        }
        if (barIndex < 0) {
            barIndex = 1;
            barStep = 1;
        }
    }

    /**
     * Draws the dark track across all eight positions, then the light block at barIndex *
     * barSegments from barX.
     */
    public static final void drawBar(Graphics g) {
        if (barVisible) {
            g.setColor(64, 64, 128);
            g.fillRect(barX, barY, barSegments * 8, 3);
            g.setColor(192, 192, 255);
            g.fillRect(barX + barIndex * barSegments, barY, barSegments, 3);
        }
    }

    public static final void quit(String msg) {
        bluelava.exit();
    }
}
