package unnamed;

/** What the screens know of the program. */
public class AppContext {

    public Location location;

    public void refresh() {
        bluelava.refreshFull();
    }
}
