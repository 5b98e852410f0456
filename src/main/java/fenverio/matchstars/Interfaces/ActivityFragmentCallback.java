package fenverio.matchstars.Interfaces;

/**
 * What a hosted fragment asks of its activity: MainActivity (pager) and SubFragmentActivity.
 */
public interface ActivityFragmentCallback {

    /**
     * The fragment finished its task (for example, preferences saved).
     */
    void onFragmentDone();

    void enableViewPagerScroll();

    void disableViewPagerScroll();
}
