package unnamed;

/** Told by the map host when its data changes. */
public interface DataListener {

    void onDataChanged();

    void updateMarkers();

    void onRefreshRequest(boolean fallback);

    /** A Scheduler timeout of that id ran out. */
    boolean onCancel(int id);

    void clearData();
}
