package unnamed;

/** A point of the route. */
public final class Route extends Place {

    public Route(int longitude, int latitude, int kind, String name) {
        super(longitude, latitude, kind, name);
    }
}
