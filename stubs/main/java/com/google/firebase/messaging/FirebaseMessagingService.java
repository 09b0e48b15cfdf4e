// Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessagingService: the
// push service cannot be reached here. A plain Service whose onMessageReceived / onNewToken the app
// overrides; a run delivers a push by calling onMessageReceived with a RemoteMessage.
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
