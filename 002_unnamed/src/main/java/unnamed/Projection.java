package unnamed;

/**
 * The map's view: a centre, a zoom and a size, and the equirectangular projection between
 * microdegrees and screen points. At zoom z a pixel is 2^z metres, so 0 is the closest view.
 */
public final class Projection {

    public int screenX;

    public int screenY;

    /** Microdegrees of longitude and latitude. */
    int centreX;

    int centreY;

    int zoom;

    int width;

    int height;

    Projection(int centreX, int centreY, int zoom, int width, int height) {
        this.centreX = centreX;
        this.centreY = centreY;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    /** Pixels a microdegree of latitude. */
    private double scale() {
        return MapHost.METRES_PER_MICRODEGREE / (1 << zoom);
    }

    private double lonScale() {
        return scale() * Math.cos(Math.toRadians(centreY / 1000000.0));
    }

    public void project(int lat, int lon, int alt) {
        screenX = (width >> 1) + (int) Math.floor((lon - centreX) * lonScale() + 0.5);
        screenY = (height >> 1) - (int) Math.floor((lat - centreY) * scale() + 0.5);
    }

    /** The longitude under a screen column. */
    int longitudeAt(int x) {
        return centreX + (int) Math.floor((x - (width >> 1)) / lonScale() + 0.5);
    }

    /** The latitude under a screen row. */
    int latitudeAt(int y) {
        return centreY - (int) Math.floor((y - (height >> 1)) / scale() + 0.5);
    }
}
