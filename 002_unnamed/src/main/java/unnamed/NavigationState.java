/*
 * Holds what the controller derives from each fix: guidance data, GPS status, a route flag and the
 * current position.
 */
package unnamed;

public final class NavigationState {

    public GuidanceData guidance = new GuidanceData();

    public GpsStatus gpsStatus = new GpsStatus();

    public boolean routeActive;

    public boolean hasLocation;

    /** Microdegrees of longitude. */
    public int locationX;

    /** Microdegrees of latitude. */
    public int locationY;
}
