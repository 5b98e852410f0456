package fenverio.matchstars;

import static org.robolectric.Shadows.shadowOf;

import fenverio.matchstars.Uteis.MatchStarsApplication;

/**
 * The app on the test host, a device without Google Play services: its advertising-id service
 * cannot be bound, where Facebook's SDK would otherwise wait on it forever and use up the shared
 * AsyncTask threads the app's requests run on.
 */
public class HostApplication extends MatchStarsApplication {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
