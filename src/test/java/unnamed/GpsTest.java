/*
 * Drives the running program over UDP: sentences go to port 5002 on localhost, and a test waits
 * until the location's lastFix object is replaced before checking it, the navigation state or the
 * map screen's markers. One program is started for the whole class, so the tests share its state
 * and the last fix each one leaves behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

public class GpsTest {

    private static NavigationController app;
    private static BrowseMapScreen map;

    @BeforeClass
    public static void start() {
        Program.start();
        app = NavigationController.instance;
        map = (BrowseMapScreen) bluelava.screensByName.get("403");
        Program.settle();
    }

    private static void send(byte[] data) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 5002));
        socket.close();
    }

    /**
     * The check is by reference, so it keeps waiting until a new GpsFix object replaces the one
     * seen before sending; the sentence passed must therefore be one that is accepted.
     */
    private static GpsFix sendAndWait(byte[] data) throws Exception {
        final GpsFix before = app.location.lastFix;
        send(data);
        Program.waitFor(() -> app.location.lastFix != before);
        return app.location.lastFix;
    }

    @Test
    public void aSentenceOverUdpPutsTheYouAreHereMarkerOnTheMap() throws Exception {
        Place station = app.core.places[1];
        sendAndWait(Gps.sentence(station));
        // After the '0' key the map's private locating field must be true.
        Program.click('0');
        Program.settle();
        assertTrue(((Boolean) Program.get(map, "locating")).booleanValue());
        // the tick puts the marker at the station's point on the map
        Program.waitFor(() -> {
            Projection view = app.core.createProjection();
            view.project(station.latitude, station.longitude, 0);
            return map.markers[3].state != 0 && map.markers[3].screenX == view.screenX
                    && map.markers[3].screenY == view.screenY;
        });
        assertTrue(app.state.hasLocation);
        assertEquals(1, app.state.gpsStatus.state);
    }

    @Test
    public void signsCourseAndValidityAreRead() throws Exception {
        // 3751.6500 S is 37 degrees and 51.65 minutes, 37.860833 degrees, negated for south;
        // 14507.3600 W gives -145.122667 the same way.
        GpsFix fix = sendAndWait("$GPRMC,081836,A,3751.6500,S,14507.3600,W,000.0,360.0,130998,011.3,E*70\r\n".getBytes());
        assertEquals(-37860833, fix.y);
        assertEquals(-145122667, fix.x);
        assertEquals(360, fix.heading);
        assertTrue(fix.isValid());
        // two in one datagram: the last one stays
        fix = sendAndWait((new String(Gps.sentence(11500000, 48100000, "A", "10.0"))
                + new String(Gps.sentence(11600000, 48200000, "A", "20.5"))).getBytes());
        assertEquals(11600000, fix.x);
        assertEquals(48200000, fix.y);
        // Course 20.5 is read as heading 20, so the fraction is dropped.
        assertEquals(20, fix.heading);
    }

    @Test
    public void voidBrokenAndOtherSentencesLeaveThePosition() throws Exception {
        GpsFix fix = sendAndWait(Gps.sentence(11516667, 48117300, "A", "0"));
        String good = new String(Gps.sentence(11516000, 48117000, "A", "0"));
        // Each of these must be rejected: a void status, a cut-off sentence, another sentence
        // type, and a changed latitude that no longer matches its checksum.
        send(Gps.sentence(11516000, 48117000, "V", "0"));
        send(good.substring(0, 30).getBytes());
        send(good.replace("GPRMC", "GPGGA").getBytes());
        send(good.replace("4807", "4808").getBytes());
        sendAndWait(Gps.sentence(11517000, 48118000, "A", "0"));
        // only the last, valid one came through
        assertEquals(11517000, app.location.lastFix.x);
        assertNotSame(fix, app.location.lastFix);
    }

    @Test
    public void theListenerStartsOneThreadAndStopClosesIt() throws Exception {
        DatagramListener listener = app.receiver;
        Thread thread = (Thread) Program.get(listener, "thread");
        // A second start while it runs keeps the same thread.
        listener.start(Thread.NORM_PRIORITY);
        assertSame(thread, Program.get(listener, "thread"));
        listener.stop();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNull(Program.get(listener, "connection"));
        // Binding port 5002 only succeeds once stop has released it.
        new DatagramSocket(5002).close();
        listener.start(Thread.NORM_PRIORITY);
        // The listener is started again and waited for, since the later tests send to it.
        Program.waitFor(() -> Program.getInt(listener, "status") == 1);
    }

    @Test
    public void aLocationIsRecentForItsMaximumAgeAndOlderFixesShowAsThePointer() throws Exception {
        GpsFix fix = sendAndWait(Gps.sentence(app.core.places[2]));
        LocationFix status = new LocationFix();
        // The fix's time is set 59000 ms back, inside the maximum age of 60 given, then 61000 ms
        // back, outside it; the status goes from 1 to 0.
        fix.time = System.currentTimeMillis() - 59000;
        app.location.requestLocation(status, 60);
        assertEquals(1, status.status);
        fix.time = System.currentTimeMillis() - 61000;
        app.location.requestLocation(status, 60);
        assertEquals(0, status.status);

        // Refreshing the map with that old fix shows markers[6] at its longitude.
        Program.onEventThread(() -> map.onRefreshRequest(false));
        assertEquals(1, map.markers[6].state);
        assertEquals(fix.x, map.markers[6].place.longitude);
        Program.click('0');
        assertFalse(((Boolean) Program.get(map, "locating")).booleanValue());
        map.setBusy(false);
    }
}
