/*
 * Builds NMEA $GPRMC sentences from microdegree positions, with a fixed time and date, hemisphere
 * letters for the signs and the XOR checksum.
 */
package unnamed;

/** $GPRMC sentences for the tests. */
final class Gps {

    /** A valid sentence at that place, with its checksum. */
    static byte[] sentence(Place p) {
        return sentence(p.longitude, p.latitude, "A", "084.4");
    }

    static byte[] sentence(int lon, int lat, String validity, String course) {
        String body = "GPRMC,120000," + validity + "," + nmea(Math.abs(lat), 2) + "," + (lat < 0 ? "S" : "N") + ","
                + nmea(Math.abs(lon), 3) + "," + (lon < 0 ? "W" : "E") + ",000.0," + course + ",230394,,";
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        // Adding 0x100 and dropping the first digit pads the sum to two hex digits: 0x7 gives
        // "107", then "07".
        String hex = Integer.toHexString(0x100 | sum).substring(1).toUpperCase();
        return ("$" + body + "*" + hex + "\r\n").getBytes();
    }

    /** Microdegrees as degrees and minutes, ddmm.mmmmm. */
    private static String nmea(int micro, int digits) {
        int degrees = micro / 1000000;
        // Minutes in units of 1e-5: 48117300 leaves 117300, times 60 over 10 is 703800, printed as
        // "4807.03800".
        long minutes = Math.round((micro % 1000000) * 60 / 10.0);
        String d = String.valueOf(1000 + degrees).substring(4 - digits);
        String m = String.valueOf(10000000 + minutes).substring(1);
        return d + m.substring(0, 2) + "." + m.substring(2);
    }
}
