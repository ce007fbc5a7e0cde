package unnamed;

/**
 * Angles in millionths of a degree; results with 1.0 = 100,000,000.
 */
public final class FixedMath {

    public static int sin(int microDegrees) {
        return (int) (Math.sin(Math.toRadians(microDegrees / 1000000.0)) * 100000000.0);
    }

    public static int cos(int microDegrees) {
        return (int) (Math.cos(Math.toRadians(microDegrees / 1000000.0)) * 100000000.0);
    }

    /** The angle of the vector (dx, dy) in whole degrees, 0 = along x, counter-clockwise. */
    public static int atan2(int dy, int dx) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        double ax = Math.abs((double) dx);
        double ay = Math.abs((double) dy);
        // atan(z) on 0..1 is close to z * pi / 4 + 0.273 * z * (1 - z), within a quarter degree.
        double z = ax >= ay ? ay / ax : ax / ay;
        double angle = Math.toDegrees(z * Math.PI / 4 + 0.273 * z * (1 - z));
        if (ay > ax) {
            angle = 90 - angle;
        }
        if (dx < 0) {
            angle = 180 - angle;
        }
        if (dy < 0) {
            angle = 360 - angle;
        }
        return (int) Math.floor(angle + 0.5) % 360;
    }
}
