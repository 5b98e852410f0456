// Stand-in for Firebase messaging's service (Google's push service cannot be reached here): a
// plain Service whose onMessageReceived and onNewToken the push host (a test or the start) calls
// with a RemoteMessage or a token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
