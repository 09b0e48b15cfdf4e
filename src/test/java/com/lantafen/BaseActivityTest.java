package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.lantafen.app.AppController;
import com.lantafen.services.ChatSocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.realm.Conversation;
import app.dialog.ConfirmationDialog;
import io.realm.Realm;
import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void googleAccountIsSignedOutThenLocalDataIsClearedAndWelcomeOpens() {
        Phone.server();
        Phone.signIn(Phone.newAccount("leaving", true, 83));
        AppController.preferences.edit().putBoolean("login_with_google", true).apply();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.createObject(Conversation.class, 7L).setUsername("friend"));
        AppController.unreadCountsByConversation.put(7L, 2);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new NotificationCompat.Builder(app, "chat").setSmallIcon(R.drawable.icon_notification).build());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        Phone.waitUntil("the question", () -> settings.getSupportFragmentManager().findFragmentByTag("ConfirmationDialog") != null);
        Fragment ask = settings.getSupportFragmentManager().findFragmentByTag("ConfirmationDialog");
        assertTrue(ask instanceof ConfirmationDialog);
        ask.requireView().findViewById(R.id.confirm).performClick();
        Phone.waitUntil("the logout", settings::isFinishing);

        assertEquals(WelcomeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppController.preferences.getAll().isEmpty());
        assertEquals(0, realm.where(Conversation.class).findAll().size());
        assertEquals(0, AppController.unreadCountsByConversation.size());
        assertEquals(ChatSocketService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
    }
}
