/*
 * Drives the map screen registered as "403" with arrows, digits, fire, soft keys and GPS
 * sentences, then checks cursor steps, panning, zoom, marker selection, dialogs, locating and
 * failure handling. The program starts once per class, and start records the centre of the first
 * map. Before each test, showTheMap restores zoom 2 and that centre, an empty fix, panning off and
 * the map alone on the stack, so results do not depend on test order. Private fields of the screen
 * are read through Program.get. type settles after each digit, so the redraw it starts is finished
 * before the next step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapScreenTest {

    private static BrowseMapScreen map;
    private static MapHost host;
    /**
     * Read after keys for its zoom and centre, and written back by showTheMap.
     */
    private static Projection view;
    /**
     * Centre of the first drawn map, read after settle in start.
     */
    private static int startX;
    private static int startY;

    @BeforeClass
    public static void start() {
        Program.start();
        map = (BrowseMapScreen) bluelava.screensByName.get("403");
        host = NavigationController.instance.core;
        view = host.createProjection();
        Program.settle();
        startX = view.centreX;
        startY = view.centreY;
    }

    @Before
    public void showTheMap() {
        // Runs as one event-thread call, so no pending key or timer acts between the steps.
        Program.onEventThread(() -> {
            view.zoom = 2;
            view.centreX = startX;
            view.centreY = startY;
            host.close();
            host.clearAll(true);
            Location location = NavigationController.instance.location;
            location.lastFix = location.gps = new GpsFix();
            // With panning off the digits run commands; the panning tests turn it on.
            Settings.panEnabled = false;
            // Clears a busy state a test may have left.
            map.setBusy(false);
            bluelava.clearAndShow("403", null);
        });
        // Waits for the redraw started by showing the map.
        Program.settle();
    }

    private static int cursorX() {
        return Program.getInt(map, "cursorX");
    }

    private static int cursorY() {
        return Program.getInt(map, "cursorY");
    }

    private static boolean dialogShown() {
        return ((Boolean) Program.get(map, "dialogShown")).booleanValue();
    }

    private static String dialogTitle() {
        return (String) Program.get(map, "dialogTitle");
    }

    private static boolean locating() {
        return ((Boolean) Program.get(map, "locating")).booleanValue();
    }

    /** Microdegrees of longitude across the map. */
    private static int span() {
        // Uses the longitudes at the two screen edges; the zoom tests expect it to halve when zoom
        // goes from 2 to 1.
        return view.longitudeAt(view.width) - view.longitudeAt(0);
    }

    private static void fix(int lon, int lat) {
        byte[] data = Gps.sentence(lon, lat, "A", "0");
        // Handed to the receiver on the event thread without settling; callers wait for the effect
        // themselves.
        Program.onEventThread(() -> NavigationController.instance.receiver.handleData(data, data.length));
    }

    private static void type(char digit) {
        Program.click(digit);
        // Settles after the key, so the map is drawn again before the next step.
        Program.settle();
    }

    /** Moves the cursor onto a place marker and returns it. */
    private static Marker selectAPlace() {
        // Takes the last route marker lying between 40 and 200 pixels on both axes. There must be
        // one, or target stays null and the loops below fail on it.
        Marker target = null;
        for (int i = 0; i < map.routeMarkers.length; i++) {
            Marker m = map.routeMarkers[i];
            if (m.screenX > 40 && m.screenX < 200 && m.screenY > 40 && m.screenY < 200) {
                target = m;
            }
        }
        // Steps the cursor along x, then along y, until it is within 3 pixels of the marker on
        // each axis.
        while (Math.abs(cursorX() - target.screenX) > 3) {
            Program.click(cursorX() < target.screenX ? Program.RIGHT : Program.LEFT);
        }
        while (Math.abs(cursorY() - target.screenY) > 3) {
            Program.click(cursorY() < target.screenY ? Program.DOWN : Program.UP);
        }
        return target;
    }

    @Test
    public void theMapShowsWithItsPlaceMarkers() {
        assertNotNull(Program.get(map, "mapImage"));
        assertEquals(NavigationController.instance.mapView.places.length, map.routeMarkers.length);
        assertEquals(1, map.routeMarkers[0].state);
    }

    @Test
    public void anArrowMovesTheCursorOneAndAHalfStepsAndHoldingRepeats() {
        int x = cursorX();
        int y = cursorY();
        Program.click(Program.RIGHT);
        Program.click(Program.UP);
        // A press moves 1.5 steps in integer pixels: a moveStep of 4 would give 6.
        assertEquals(x + Ui.moveStep * 3 / 2, cursorX());
        assertEquals(y - Ui.moveStep * 3 / 2, cursorY());
        // Held for 900 ms, left must end over two steps left of the start. From x plus 1.5 steps
        // that is over 3.5 steps, more than one press gives, so the key must have repeated.
        Program.press(Program.LEFT);
        Program.sleep(900);
        Program.release(Program.LEFT);
        assertTrue("repeated to " + cursorX(), cursorX() < x - 2 * Ui.moveStep);
    }

    @Test
    public void movingPastTheEdgePansTheMapBehindTheBusyDialog() {
        // Steps right until the centre moves, meaning the cursor has run past the edge.
        while (view.centreX == startX) {
            Program.click(Program.RIGHT);
        }
        // Right after the pan starts, any of busy screen, busy core or finished pan is accepted,
        // since the redraw can end before the check.
        assertTrue(((Boolean) Program.get(map, "busy")).booleanValue() || !host.isIdle() || view.centreX > startX);
        Program.settle();
        assertTrue(view.centreX > startX);
        assertFalse(map.isBusy());
        // After the pan the anchor and the cursor coincide.
        assertEquals(cursorX(), Program.getInt(map, "anchorX"));
    }

    @Test
    public void withPanningOnTheDigitsPan() {
        Settings.panEnabled = true;
        // With panning on, '6' moves the centre east instead of running a command.
        type('6');
        assertTrue(view.centreX > startX);
    }

    @Test
    public void theZoomScaleStepsAndAppliesOnFireOrTwoSecondsAfterRelease() {
        int span = span();
        // '#' opens the zoom scale (mode 3). UP then FIRE applies one step in: the mode goes back
        // to 1, and zoom 2 to 1 halves the span, within 2 for rounding.
        Program.click('#');
        assertEquals(3, map.mode);
        Program.click(Program.UP);
        Program.click(Program.FIRE);
        Program.settle();
        assertEquals(1, map.mode);
        assertEquals(1, view.zoom);
        assertEquals(span / 2, span(), 2);

        // Holding '*' for 700 ms also opens the scale. After 2.5 s without a key it applies by
        // itself, and zoom 3 or more gives a wider span than at the start.
        Program.press('*');
        Program.sleep(700);
        Program.release('*');
        assertEquals(3, map.mode);
        Program.sleep(2500);
        Program.settle();
        assertEquals(1, map.mode);
        assertTrue("zoom " + view.zoom, view.zoom >= 3);
        assertTrue(span() > span);
    }

    @Test
    public void sevenAndNineZoomInAndOutWithinTheBounds() {
        int span = span();
        // Each '7' zooms in one level: 2, 1, 0, then stays at 0, the lower bound; '9' zooms out
        // from 0 to 1.
        type('7');
        assertEquals(1, view.zoom);
        assertEquals(span / 2, span(), 2);
        type('7');
        type('7');
        assertEquals(0, view.zoom);
        type('9');
        assertEquals(1, view.zoom);
    }

    @Test
    public void aMarkerUnderTheCursorIsSelectedAndItsLabelGoesAfterFiveSeconds() {
        Marker place = selectAPlace();
        assertSame(place, Program.get(map, "selectedMarker"));
        assertEquals(place.place.label(true), map.messageText.lines[0]);
        // a step of six pixels keeps it, the next one drops it
        Program.click(Program.RIGHT);
        Program.click(Program.RIGHT);
        Program.click(Program.RIGHT);
        assertNull(Program.get(map, "selectedMarker"));
        // Waits beyond the five seconds after which the label is cleared.
        Program.sleep(5500);
        Program.settle();
        assertFalse(map.messageText.hasText());
    }

    @Test
    public void fireShowsTheSelectedPlaceOrDropsThePin() {
        Marker place = selectAPlace();
        // FIRE on a selected place opens a dialog with its label and marker image; the next FIRE
        // closes it.
        Program.click(Program.FIRE);
        assertTrue(dialogShown());
        assertEquals(place.place.label(true), dialogTitle());
        assertSame(place.image, Program.get(map, "dialogIcon"));
        Program.click(Program.FIRE);
        assertFalse(dialogShown());

        // Moved off the place, FIRE drops a pin, the fifth marker, at the cursor's x and the
        // longitude the projection gives for it.
        Program.click(Program.RIGHT);
        Program.click(Program.RIGHT);
        Program.click(Program.RIGHT);
        Program.click(Program.FIRE);
        Marker pin = map.markers[4];
        assertEquals(cursorX(), pin.screenX);
        assertEquals(view.longitudeAt(cursorX()), pin.place.longitude);
        assertEquals(Strings.text(240), dialogTitle());
    }

    @Test
    public void theDigitsRunTheCommands() {
        Place townHall = host.places[0];
        // Centres the map on the town hall; '1' is then expected to select it.
        Program.onEventThread(() -> host.showLocation(townHall.longitude, townHall.latitude, 0));
        Program.settle();
        type('1');
        assertSame(townHall, host.selectedPlace());
        assertSame(townHall, map.markers[0].place);

        type('2');
        assertEquals(townHall.label(true), host.statusMessage());
        Program.click(Program.FIRE);

        type('4');
        assertEquals(townHall.label(true), dialogTitle());
        Program.click(Program.FIRE);

        // '6' clears the route markers; '5' then starts a route to the town hall and shows
        // guidance.
        type('6');
        assertNull(map.routeMarkers);

        type('5');
        assertTrue(Program.top() instanceof GuidanceScreen);
        assertTrue(NavigationController.instance.state.routeActive);
        assertEquals(townHall.longitude, host.destination.longitude);
    }

    @Test
    public void zeroWaitsForAFixAndTheFirstFixCentresTheMapOnIt() {
        // With no fix, '0' does not locate yet: it shows a waiting dialog and leaves a task with
        // items.
        type('0');
        assertFalse(locating());
        assertTrue(dialogShown());
        assertNotNull(NavigationController.instance.task.items);

        Place station = host.places[1];
        fix(station.longitude, station.latitude);
        // The first fix starts locating and closes the dialog; the centre must lie within 60 units
        // of the station.
        Program.waitFor(() -> locating() && !dialogShown());
        assertEquals(station.longitude, view.centreX, 60);
        assertEquals(station.latitude, view.centreY, 60);
    }

    @Test
    public void locatingFollowsThePositionFromMapToMap() {
        Place station = host.places[1];
        // The fix comes before '0', so locating starts at once.
        fix(station.longitude, station.latitude);
        type('0');
        Program.waitFor(() -> Math.abs(view.centreX - station.longitude) < 60);
        Program.settle();
        assertTrue(locating());

        // fast to the east, past the margin: the map follows in a wider view
        fix(station.longitude + 4500, station.latitude);
        // Waits until the centre has moved over 4000 units east; a zoom above 2 shows the wider
        // view.
        Program.waitFor(() -> view.centreX > station.longitude + 4000);
        Program.settle();
        assertTrue("zoom " + view.zoom, view.zoom > 2);
        assertTrue(locating());

        // a zoom centres on the position and goes on locating
        int zoom = view.zoom;
        // Waits until the fourth marker is within a pixel of the screen's middle, then zooms one
        // step in through the scale. Zoom falls by one, locating goes on, and the centre stays on
        // the new position within 60.
        Program.waitFor(() -> Math.abs(map.markers[3].screenX - view.width / 2) <= 1);
        Program.click('#');
        Program.click(Program.UP);
        Program.click(Program.FIRE);
        Program.settle();
        assertEquals(zoom - 1, view.zoom);
        assertTrue(locating());
        assertEquals(station.longitude + 4500, view.centreX, 60);
    }

    @Test
    public void aPositionThatLeavesTheMarginInTheMillisecondOfTheLastMapIsFollowed() throws Exception {
        Place station = host.places[1];
        fix(station.longitude, station.latitude);
        type('0');
        // Waits until locating runs and firstFetch is false, so the following map update is not
        // the first fetch.
        Program.waitFor(() -> locating() && !((Boolean) Program.get(map, "firstFetch")).booleanValue());
        byte[] east = Gps.sentence(station.longitude + 4500, station.latitude, "A", "0");
        Field lastMap = MapScreen.class.getDeclaredField("lastUpdateTime");
        lastMap.setAccessible(true);
        // the GPS listener's thread, and then the tick in the millisecond of the last map
        Thread tick = new Thread(() -> {
            // The fix goes in and markers update once. lastUpdateTime is then set at the start of
            // a fresh millisecond, and updateMarkers runs again within that same millisecond.
            NavigationController.instance.receiver.handleData(east, east.length);
            map.updateMarkers();
            try {
                lastMap.setLong(map, lastMap.getLong(map));
                long now = System.currentTimeMillis();
                while (System.currentTimeMillis() == now) {
                    // to the start of a millisecond
                }
                lastMap.setLong(map, System.currentTimeMillis());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            map.updateMarkers();
        });
        // Daemon, so a hung thread does not hold the JVM; join waits 5 s and the next line fails
        // if the thread still runs.
        tick.setDaemon(true);
        tick.start();
        tick.join(5000);
        assertFalse("the tick hangs", tick.isAlive());
        Program.settle();
        assertEquals(12, view.zoom);
    }

    @Test
    public void aFailedMovesMessageShowsOnce() {
        Settings.panEnabled = true;
        // Pans east with '6' until a dialog comes up, expected with text 89.
        while (!dialogShown()) {
            type('6');
        }
        assertEquals(Strings.text(89), dialogTitle());
        Program.click(Program.FIRE);
        // After going to guidance with '5' and back with the right soft key, the dialog must not
        // come back.
        type('5');
        assertTrue(Program.top() instanceof GuidanceScreen);
        Program.click(Program.RIGHT_SOFT);
        Program.settle();
        assertSame(map, Program.top());
        assertFalse(dialogShown());
    }

    @Test
    public void anErrorInDrawingKeepsTheOldMapAndShowsTheMessage() {
        Object image = Program.get(map, "mapImage");
        MapView mapView = NavigationController.instance.mapView;
        int[][] roads = mapView.roads;
        // Drawing fails with roads null; the array is put back in finally so later tests draw
        // normally.
        mapView.roads = null;
        try {
            type('7');
        } finally {
            mapView.roads = roads;
        }
        // The failed '7' leaves zoom at 2, keeps the old image, shows the formatted error and sets
        // eventCode to -1.
        assertEquals(2, view.zoom);
        assertSame(image, Program.get(map, "mapImage"));
        assertTrue(dialogShown());
        assertEquals(Strings.format(8, "<app_name>", Ui.appName), dialogTitle());
        assertEquals(-1, host.eventCode);
    }

    @Test
    public void theRightSoftKeyAppliesTheZoomScaleAndGoesBack() {
        // Guidance, then the map, so the right soft key has a screen to return to.
        Program.onEventThread(() -> {
            bluelava.clearAndShow("400", null);
            bluelava.show("403", null);
        });
        Program.settle();
        Program.click('#');
        Program.click(Program.UP);
        // The right soft key applies the pending scale step, giving zoom 1, before going back.
        Program.click(Program.RIGHT_SOFT);
        Program.settle();
        assertEquals(1, view.zoom);
        assertTrue(Program.top() instanceof GuidanceScreen);
    }

    @Test
    public void offsetsUnderNinePixelsDoNotMoveTheMap() throws Exception {
        // snapBackToAnchor and cursorX are private, so both are reached by reflection.
        java.lang.reflect.Method snap = MapScreen.class.getDeclaredMethod("snapBackToAnchor", boolean.class);
        snap.setAccessible(true);
        java.lang.reflect.Field cursor = MapScreen.class.getDeclaredField("cursorX");
        cursor.setAccessible(true);
        int anchor = Program.getInt(map, "anchorX");
        // With an 8-pixel offset the centre stays and the cursor returns to the anchor.
        cursor.setInt(map, anchor + 8);
        Runnable snapBack = () -> {
            try {
                snap.invoke(map, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        Program.onEventThread(snapBack);
        assertEquals(startX, view.centreX);
        assertEquals(anchor, cursorX());
        // With 9 pixels the map pans east; settle waits for the redraw.
        cursor.setInt(map, anchor + 9);
        Program.onEventThread(snapBack);
        Program.settle();
        assertTrue(view.centreX > startX);
    }
}
