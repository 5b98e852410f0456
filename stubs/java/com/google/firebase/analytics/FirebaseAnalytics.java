// Stand-in for Firebase Analytics (Google's analytics service cannot be reached here): events and
// user properties are written to the device log while collection is enabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setMinimumSessionDuration(long milliseconds) {
        // No sessions are measured here, so there is nothing to apply it to.
    }

    public void setUserProperty(String name, String value) {
        if (collectionEnabled) {
            Log.i(TAG, "user property " + name + " = " + value);
        }
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            StringBuilder text = new StringBuilder("event ").append(name);
            if (params != null) {
                for (String key : params.keySet()) {
                    text.append(' ').append(key).append('=').append(params.get(key));
                }
            }
            Log.i(TAG, text.toString());
        }
    }
}
