/*
 * Checks logout from SettingsActivity for an account flagged as signed in with Google. After
 * confirming, the screen finishes and WelcomeActivity starts. All local state the test seeds first
 * must be gone: every preference, the Realm Conversation rows, the in-memory unread counts and
 * posted notifications, and ChatSocketService is stopped.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.started;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.lantafen.app.AppController;
import com.lantafen.services.ChatSocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.realm.Conversation;
import io.realm.Realm;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void googleAccountIsSignedOutThenLocalDataIsClearedAndWelcomeOpens() {
        Phone.freshApp();
        Phone.signIn(Phone.newAccount("leaving", true, 83));
        // The Google sign-in flag sends logout through signing out of the Google account before
        // local data is cleared.
        AppController.preferences.edit().putBoolean("login_with_google", true).apply();
        Realm realm = Realm.getDefaultInstance();
        // Seeds one conversation with key 7 and an unread count under the same key, so both stores
        // have something to clear.
        realm.executeTransaction(r -> r.createObject(Conversation.class, 7L).setUsername("friend"));
        AppController.unreadCountsByConversation.put(7L, 2);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification so the test can see logout cancel all notifications.
        notifications.notify(1, new NotificationCompat.Builder(app, "chat").setSmallIcon(R.drawable.icon_notification).build());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        Screens.confirm(settings);
        // Logout finishes asynchronously; waiting on isFinishing keeps the checks below from
        // running before clearing is done.
        Phone.waitUntil("the logout", settings::isFinishing);

        started(settings, WelcomeActivity.class);
        assertTrue(AppController.preferences.getAll().isEmpty());
        assertEquals(0, realm.where(Conversation.class).findAll().size());
        assertEquals(0, AppController.unreadCountsByConversation.size());
        assertEquals(ChatSocketService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
    }
}
