/*
 * Drives the guidance screen through its menu, digit keys, fire and soft keys and GPS sentences
 * fed to the receiver, then checks the arrow, page state, menu items, dialogs and stored settings.
 * One program instance serves the whole class. start launches it and keeps the controller, the
 * screen registered as "400" and the first place in static fields. reset brings back a state
 * without fix or route before each test. Key presses, ticks and state changes go through Program,
 * so they run on the event thread in turn with the program's own calls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Tests run in name order so that zzTheMenuExits, which ends the MIDlet, comes after the others.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuidanceTest {

    /**
     * Set once in start and shared by the tests of the class.
     */
    private static NavigationController app;
    private static GuidanceScreen guidance;
    /**
     * The first place of the core serves as destination: reset selects it, and fixes are placed at
     * offsets from it.
     */
    private static Place townHall;

    @BeforeClass
    public static void start() {
        Program.start();
        app = NavigationController.instance;
        guidance = (GuidanceScreen) bluelava.screensByName.get("400");
        townHall = app.core.places[0];
        // Waits until the first map is drawn, so the first reset starts from an idle core.
        Program.settle();
    }

    /** No fix, no route, the map with the guidance screen over it. */
    @Before
    public void reset() {
        // The whole reset runs as one event-thread call, so no key or timer tick can act on a
        // half-cleared state.
        Program.onEventThread(() -> {
            app.core.clearAll(true);
            app.state.hasLocation = false;
            app.state.gpsStatus.state = 0;
            app.location.lastFix = app.location.gps = new GpsFix();
            app.task.cancel();
            app.updateGuidance();
            bluelava.clearAndShow("403", null);
            app.core.select(townHall);
        });
        Program.settle();
        // A tick after the reset lets the screen recompute its page and arrow from the cleared
        // state before the test reads them.
        tick();
    }

    private static void tick() {
        // Ticks by hand on the event thread, so assertions see the screen updated right after a
        // fix.
        Program.onEventThread(() -> guidance.tick());
    }

    private static void fix(int lon, int lat, String course) {
        // Status "A" marks a valid fix; the "V" sentence used elsewhere leaves lastFix unchanged.
        receive(Gps.sentence(lon, lat, "A", course));
    }

    private static void receive(byte[] data) {
        // The data goes to the receiver on the test thread with its full length, and the tick that
        // follows brings the screen up to date.
        app.receiver.handleData(data, data.length);
        tick();
    }

    private static int[][] arrow() {
        // The tests take point 0 as the tip of the arrow and point 2 as the tail.
        return (int[][]) Program.get(guidance, "arrowPoints");
    }

    private static void choose(int slot) {
        // Opens the menu with the left soft key, moves down until the highlighted entry is the
        // very object in menuItems[slot], then fires it. The item must be in the menu, since the
        // loop stops only on it; the match is by identity, so a relabelled item still matches.
        Program.click(Program.LEFT_SOFT);
        Vector menu = (Vector) Program.get(guidance, "menu");
        while (menu.elementAt(Program.getInt(guidance, "menuIndex")) != guidance.menuItems[slot]) {
            Program.click(Program.DOWN);
        }
        Program.click(Program.FIRE);
    }

    @Test
    public void theStatusPageShowsWithoutAFixAndTheArrowPointsToTheDestination() {
        assertSame(guidance, Program.top());
        // Without a fix the screen is on page 3; the first fix below moves it to page 2.
        assertEquals(3, guidance.pageState);
        assertEquals(Strings.text(331), ((TextLines) Program.get(guidance, "lineTextA")).lines[0]);

        // The fix is 5000 units west of the town hall with course 0, so the arrow must point east.
        fix(townHall.longitude - 5000, townHall.latitude, "0");
        assertEquals(2, guidance.pageState);
        int centreX = guidance.screenWidth / 2;
        // Expected tip height is the tail y less a quarter of the tip's vertical offset. For a
        // level arrow the offset is near zero: tip y 101 and tail y 100 give 100 - 1/4 = 100, and
        // the tip must lie within 3 of that.
        int centreY = arrow()[2][1] - (arrow()[0][1] - arrow()[2][1]) / 4;
        assertTrue("tip east of the tail", arrow()[0][0] > centreX + 20);
        assertEquals(centreY, arrow()[0][1], 3);
        assertEquals(townHall.label(true), app.state.guidance.getDescription());

        // The position is now north of the destination, so on screen the tip must lie over 20
        // pixels below the tail.
        fix(townHall.longitude, townHall.latitude + 5000, "0");
        assertTrue("tip south of the tail", arrow()[0][1] > arrow()[2][1] + 20);
    }

    @Test
    public void theMenuSwitchesSoundSnappingAndTheThemeAndKeepsThem() {
        // Each toggle is checked against the value read before it, so the test holds whatever the
        // stored settings were.
        boolean sound = Settings.soundOn;
        choose(0);
        assertEquals(!sound, Settings.soundOn);
        assertEquals(Texts.get(sound ? 504 : 506), guidance.menuItems[0].text);

        // Snapping is expected off here, since the tests that turn it on set it back to false.
        choose(7);
        assertTrue(Settings.snapToRoads);
        assertEquals(Texts.get(525), guidance.menuItems[7].text);

        boolean light = Settings.lightTheme;
        int background = guidance.screenBackground;
        choose(10);
        assertEquals(!light, Settings.lightTheme);
        // The new theme reaches screenBackground only on the next tick.
        tick();
        assertNotSame(background, guidance.screenBackground);
        assertEquals(Texts.get(light ? 497 : 498), guidance.menuItems[10].text);

        // Puts the fields back in memory and reloads the stored preferences; getting the toggled
        // values again shows the menu choices were written to the store.
        Settings.soundOn = sound;
        Settings.snapToRoads = false;
        Settings.lightTheme = light;
        bluelava.loadPrefs();
        assertEquals(!sound, Settings.soundOn);
        assertTrue(Settings.snapToRoads);
        assertEquals(!light, Settings.lightTheme);
        // Left off so that choose(7) in other tests turns snapping on rather than off.
        Settings.snapToRoads = false;
    }

    @Test
    public void theMenuShowsTheScreensThatExistAndGoesBack() {
        // Items 2, 1 and 12 each open the map screen; showing screen 400 between them brings
        // guidance back to the top.
        choose(2);
        assertTrue(Program.top() instanceof BrowseMapScreen);
        Program.onEventThread(() -> app.show(400));
        choose(1);
        assertTrue(Program.top() instanceof BrowseMapScreen);
        Program.onEventThread(() -> app.show(400));
        choose(12);
        assertTrue(Program.top() instanceof BrowseMapScreen);
    }

    @Test
    public void theRouteItemsNeedGpsARouteAndAFix() {
        // Item 5 starts disabled, as reset left no fix.
        assertFalse(guidance.menuItems[5].enabled);
        fix(townHall.longitude - 5000, townHall.latitude - 5000, "0");
        // onShow is called by hand so the enabled flags are computed again after the fix.
        Program.onEventThread(() -> guidance.onShow());
        assertTrue(guidance.menuItems[5].enabled);
        assertTrue(guidance.menuItems[6].enabled);
        choose(6);
        assertTrue(Program.top() instanceof BrowseMapScreen);
        // Item 6 centres the map midway between the origin and the town hall. Halving each
        // longitude before adding can lose 1 to rounding against halving the sum, hence the
        // tolerance of 1.
        assertEquals(app.core.origin.longitude / 2 + townHall.longitude / 2, app.core.createProjection().centreX, 1);

        // With GPS disabled, a fresh screen leaves both route slots null after beforeShow rather
        // than disabled. The setting is restored in finally so later tests keep GPS.
        boolean gps = Settings.gpsEnabled;
        Settings.gpsEnabled = false;
        try {
            GuidanceScreen other = new GuidanceScreen(400, app);
            Program.onEventThread(() -> other.beforeShow());
            assertNull(other.menuItems[5]);
            assertNull(other.menuItems[6]);
        } finally {
            Settings.gpsEnabled = gps;
        }
    }

    @Test
    public void digitsRunMenuActions() {
        // '2' and '1' each open the map; '9' is pressed only after a fix is given.
        Program.click('2');
        assertTrue(Program.top() instanceof BrowseMapScreen);
        Program.onEventThread(() -> app.show(400));
        Program.click('1');
        assertTrue(Program.top() instanceof BrowseMapScreen);
        Program.onEventThread(() -> app.show(400));
        fix(townHall.longitude - 5000, townHall.latitude - 5000, "0");
        Program.click('9');
        assertTrue(Program.top() instanceof BrowseMapScreen);
    }

    @Test
    public void zeroWaitsForAFixBehindItsDialog() {
        // Without a fix, '0' opens a waiting dialog, and the tick draws it.
        Program.click('0');
        tick();
        assertTrue((Boolean) Program.get(guidance, "dialogVisible"));
        fix(townHall.longitude, townHall.latitude - 5000, "0");
        // The fix ends the wait: the task's items are cleared and the dialog closes.
        assertNull(app.task.items);
        assertFalse((Boolean) Program.get(guidance, "dialogVisible"));

        Program.click('0');
        tick();
        // '#' cancels the wait and closes the dialog.
        Program.click('#');
        tick();
        assertFalse((Boolean) Program.get(guidance, "dialogVisible"));

        Program.click('0');
        // The expiry is set after the key press that starts the task; one millisecond in the past
        // makes the next tick close the dialog.
        app.task.expiresAt = System.currentTimeMillis() - 1;
        tick();
        assertFalse((Boolean) Program.get(guidance, "dialogVisible"));
    }

    @Test
    public void fireShowsThePositionOnTheMapAndTheRightSoftKeyGoesBack() {
        // 5000 units south of the town hall; fire must centre the map on that latitude within 2.
        fix(townHall.longitude, townHall.latitude - 5000, "0");
        Program.click(Program.FIRE);
        Program.settle();
        assertTrue(Program.top() instanceof BrowseMapScreen);
        assertEquals(townHall.latitude - 5000, app.core.createProjection().centreY, 2);

        Program.onEventThread(() -> app.show(400));
        // The map lies under guidance, so going back shows it.
        Program.click(Program.RIGHT_SOFT);
        assertTrue(Program.top() instanceof BrowseMapScreen);
    }

    @Test
    public void theColourSchemeChangesOnlyOnARealSwitch() throws Exception {
        // palette is cleared by reflection, so a non-null value afterwards shows the colours were
        // built again. Activating with the same theme must leave it null; after the theme flips,
        // activating must set it. The finally block flips the theme back and activates once more,
        // so the map colours match the theme for later tests.
        java.lang.reflect.Field palette = MapView.class.getDeclaredField("palette");
        palette.setAccessible(true);
        palette.set(app.mapView, null);
        Program.onEventThread(() -> guidance.onActivate());
        assertNull(palette.get(app.mapView));
        Settings.lightTheme = !Settings.lightTheme;
        try {
            Program.onEventThread(() -> guidance.onActivate());
            assertNotNull(palette.get(app.mapView));
        } finally {
            Settings.lightTheme = !Settings.lightTheme;
            Program.onEventThread(() -> guidance.onActivate());
        }
    }

    @Test
    public void theStatusIconFollowsTheTheme() {
        fix(townHall.longitude, townHall.latitude, "0");
        boolean light = Settings.lightTheme;
        choose(10);
        tick();
        // The icon must be the very object the canvas returns for the new theme, so this relies on
        // getIcon handing back one instance for the same arguments. A second toggle restores the
        // theme.
        assertSame(bluelava.canvas.getIcon(1, null, !light), Program.get(guidance, "gpsStatusIcon"));
        choose(10);
        tick();
        assertSame(bluelava.canvas.getIcon(1, null, light), Program.get(guidance, "gpsStatusIcon"));
    }

    @Test
    public void aReceiverWithoutAFixHidesTheSignalIconASecondAfterTheLastFix() {
        fix(townHall.longitude, townHall.latitude, "0");
        assertNotNull(Program.get(guidance, "gpsIcon"));
        GpsFix last = app.location.lastFix;
        // Waits past one second after the last valid fix. The "V" sentence that follows then hides
        // the signal icon without replacing lastFix.
        Program.sleep(1100);
        receive(Gps.sentence(townHall.longitude, townHall.latitude, "V", "0"));
        assertNull(Program.get(guidance, "gpsIcon"));
        assertSame(last, app.location.lastFix);
        fix(townHall.longitude, townHall.latitude, "0");
        assertNotNull(Program.get(guidance, "gpsIcon"));
    }

    @Test
    public void snappingFromTheMenuPutsThePositionOnTheNearestRoad() {
        // Turns snapping on, as it starts off.
        choose(7);
        // 30 m north of the main street, 100 m east of the crossing
        fix(11516667 + 1348, 48117300 + 450, "0");
        // The raw fix has y 48117300 + 450 = 48117750; snapping moves it to 48117480 on the road
        // and keeps x as sent.
        assertEquals(48117480, app.location.lastFix.y, 2);
        assertEquals(11516667 + 1348, app.location.lastFix.x, 2);
        // turned off, it is undone when the map screen next asks for the position
        choose(7);
        assertFalse(Settings.snapToRoads);
        // Item 2 opens the map, where '0' asks for the position, and the raw y 48117750 comes
        // back.
        choose(2);
        Program.click('0');
        assertEquals(48117750, app.location.lastFix.y, 2);
    }

    /** Runs last. */
    @Test
    public void zzTheMenuExits() {
        // Item 3 exits; half a second later the emulator's current MIDlet is no longer this one.
        choose(3);
        Program.sleep(500);
        assertNotSame(bluelava.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
