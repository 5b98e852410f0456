// Stand-in for Firebase instance-id (Google's push service cannot be reached here, and the client
// cannot get a token from it offline). The token is made on the device, a random UUID kept in the
// application's SharedPreferences so it stays the same, and handed out through a completed Task
// of the served play-services-tasks.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final SharedPreferences preferences;

    private FirebaseInstanceId(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            // Like the real client, it takes no Context: it belongs to the running application.
            Application application = ActivityThread.currentApplication();
            instance = new FirebaseInstanceId(application.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        String token;
        synchronized (this) {
            token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_TOKEN, token).apply();
            }
        }
        final String result = token;
        return Tasks.forResult(() -> result);
    }
}
