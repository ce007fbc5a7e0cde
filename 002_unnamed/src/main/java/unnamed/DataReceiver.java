package unnamed;

/**
 * Reads the NMEA 0183 $GPRMC sentences of the received data and hands each to the Location: a
 * valid fix, or the time of a void one.
 */
public abstract class DataReceiver {

    /** 1 while waiting on a connection, else 0. */
    protected int status;

    Location location;

    /** Each line of the data is one sentence; broken and other sentences change nothing. */
    public void handleData(byte[] data, int length) {
        int start = 0;
        for (int i = 0; i <= length; i++) {
            if (i == length || data[i] == '\r' || data[i] == '\n') {
                if (i > start) {
                    GpsFix fix = parse(new String(data, start, i - start));
                    if (fix != null) {
                        location.update(fix);
                    }
                }
                start = i + 1;
            }
        }
    }

    /**
     * The fix of a $GPRMC sentence with a right checksum, else null; a void sentence (the receiver
     * has no fix) gives an invalid fix with its time alone.
     */
    static GpsFix parse(String sentence) {
        int star = sentence.indexOf('*');
        if (!sentence.startsWith("$GPRMC,")) {
            return null;
        }
        if (star >= 0) {
            int sum = 0;
            for (int i = 1; i < star; i++) {
                sum ^= sentence.charAt(i);
            }
            try {
                if (Integer.parseInt(sentence.substring(star + 1).trim(), 16) != sum) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
            sentence = sentence.substring(0, star);
        }
        String[] field = new String[13];
        int count = 0;
        int from = 0;
        while (count < field.length) {
            int comma = sentence.indexOf(',', from);
            field[count++] = comma < 0 ? sentence.substring(from) : sentence.substring(from, comma);
            if (comma < 0) {
                break;
            }
            from = comma + 1;
        }
        // 1 time, 2 validity, 3 and 4 latitude, 5 and 6 longitude, 7 speed, 8 course, 12 mode
        if (count < 9 || !"A".equals(field[2]) && !"V".equals(field[2])) {
            return null;
        }
        GpsFix fix = new GpsFix();
        fix.time = System.currentTimeMillis();
        if ("V".equals(field[2])) {
            return fix;
        }
        try {
            fix.y = degrees(field[3], field[4], 'S');
            fix.x = degrees(field[5], field[6], 'W');
            fix.heading = field[8].length() == 0 ? 0 : (int) Double.parseDouble(field[8]);
            String mode = count > 12 ? field[12] : "";
            fix.signal = "D".equals(mode) ? 3 : "E".equals(mode) ? 1 : 2;
            fix.valid = true;
            return fix;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** ddmm.mmmm (or dddmm.mmmm) and its hemisphere as microdegrees, negative in the south or west. */
    private static int degrees(String value, String hemisphere, char negative) {
        double v = Double.parseDouble(value);
        int whole = (int) (v / 100);
        int micro = (int) (whole * 1000000L + Math.floor((v - whole * 100) * 1000000.0 / 60 + 0.5));
        if (hemisphere.length() != 1) {
            throw new IllegalArgumentException(hemisphere);
        }
        return hemisphere.charAt(0) == negative ? -micro : micro;
    }
}
