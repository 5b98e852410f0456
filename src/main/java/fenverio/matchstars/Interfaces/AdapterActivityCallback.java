package fenverio.matchstars.Interfaces;

/**
 * Lets an adapter ask its activity for the next page of data when the list reaches its end.
 */
public interface AdapterActivityCallback {

    /**
     * Loads the next page into the adapter and returns how many items that page brought; fewer
     * than a full page means there is nothing more to load.
     */
    int onRequestMoreData();
}
