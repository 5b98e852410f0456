package fenverio.matchstars.Interfaces;

/**
 * Listener that DiscoveryFragment keeps for changes of the discovery preferences. The app sets and
 * calls no member of it, so it declares none.
 */
public interface PreferencesCallBack {
}
