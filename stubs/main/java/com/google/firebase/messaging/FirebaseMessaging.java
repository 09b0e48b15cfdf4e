// Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessaging: the push
// service cannot be reached here. getToken() answers a real play-services-tasks Task with this
// install's registration token, made once (a random UUID) and kept in the app's SharedPreferences
// file "firebase_messaging", key "token"; a fresh app data directory gets a new one.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Firebase finds the application by itself at process start; the stand-in asks the framework. */
    public static FirebaseMessaging getInstance() {
        try {
            Context application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return new FirebaseMessaging(application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to read the token from", e);
        }
    }

    public Task<String> getToken() {
        SharedPreferences preferences = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = preferences.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString("token", token).commit();
            }
            return Tasks.forResult(token);
        }
    }
}
