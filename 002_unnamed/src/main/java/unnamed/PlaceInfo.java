package unnamed;

/** The last place looked at. */
public final class PlaceInfo {

    static Place last;

    public static void show(Place place) {
        last = place;
    }
}
