/*
 * Robolectric tests of ChatSocketService, which holds the chat socket in AppController.socket and
 * feeds unread counts into AppController.unreadCountsByConversation. Each test starts signed in
 * alongside a second account, ana. Opening MainActivity requests the service, and startService
 * takes that request from the shadow application and runs the service through create and
 * startCommand. The tests check that pending and pushed messages reach the badge, the open chat
 * and the conversation list, that the conversations payload is read in two shapes, and that the
 * socket follows sign-out, network loss and logout.
 */
package com.lantafen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Phone.converse;
import static support.Phone.say;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lantafen.ConversationActivity;
import com.lantafen.MainActivity;
import com.lantafen.R;
import com.lantafen.app.AppController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;
import navigation.TargetScreen;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class ChatSocketServiceTest {

    private Phone.Account me, ana;
    /**
     * Kept so that tearDown can destroy the service; a test that destroys it itself sets the field
     * to null.
     */
    private ServiceController<ChatSocketService> service;

    @Before
    public void setUp() {
        Phone.Account[] accounts = Phone.signedInWithAna();
        me = accounts[0];
        ana = accounts[1];
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    private void startService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service must have been requested by the app under test, so its real start intent is
        // used instead of building one.
        assertEquals(ChatSocketService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(ChatSocketService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void socketFetchesPendingCountsAndPassesNewMessagesToTheBadgeAndTheOpenChat() {
        long id = converse(me, ana, "hello");
        say(ana, id, "one");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        startService();
        // Before any socket push, the count of one comes from fetching pending messages at start,
        // and the chats tab icon then switches to the bubbles drawable.
        Phone.waitUntil("pending count", () -> AppController.unreadCountsByConversation.get(id, 0) == 1);
        ImageView chats = main.get().findViewById(R.id.navigation_conversations);
        assertEquals(R.drawable.icon_chat_bubbles_2, shadowOf(chats.getDrawable()).getCreatedFromResId());
        say(ana, id, "two");
        Phone.waitUntil("socket count", () -> AppController.unreadCountsByConversation.get(id, 0) == 2);

        // The main screen is paused before the chat opens; the chat then lists hello, one and two,
        // and a message sent afterwards arrives as the fourth row.
        main.pause();
        ConversationActivity chat = Screens.openChat(ana, id).get();
        RecyclerView messages = chat.findViewById(R.id.rv_messages);
        Phone.waitUntil("messages", () -> messages.getAdapter().getItemCount() == 3);
        say(ana, id, "three");
        Phone.waitUntil("pushed message", () -> messages.getAdapter().getItemCount() == 4);
    }

    @Test
    public void aMessageOverTheSocketReloadsTheOpenConversationsList() {
        long id = converse(me, ana, "hello");
        say(ana, id, "one");
        Intent intent = new Intent().putExtra("target_screen", TargetScreen.CONVERSATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        startService();
        // The wait also requires conversationsChanged to be cleared, so the first row is read only
        // after the list has reloaded for the pending count.
        Phone.waitUntil("the list reloaded for the pending count",
                () -> AppController.unreadCountsByConversation.get(id, 0) == 1 && !AppController.conversationsChanged);
        assertEquals("one", Screens.text(Screens.rows(main, R.id.rv_conversations, 1).getChildAt(0), R.id.last_message_text));
        say(ana, id, "two");
        Phone.waitUntil("reload", () -> Screens.text(Screens.rows(main, R.id.rv_conversations, 1).getChildAt(0), R.id.last_message_text).equals("two"));
    }

    @Test
    public void conversationsPayloadIsACountMapOrABareId() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        startService();
        Emitter.Listener listener = AppController.socket.listeners("conversations").get(0);
        AtomicBoolean acknowledged = new AtomicBoolean();
        // A JSON object maps conversation ids to counts and is acknowledged through the Ack
        // argument; a bare id string sent without an Ack counts as one unread message.
        listener.call(new JSONObject("{\"41\": 3, \"42\": 2}"), (Ack) args -> acknowledged.set(true));
        listener.call("43");
        assertTrue(acknowledged.get());
        assertEquals(3, (int) AppController.unreadCountsByConversation.get(41));
        assertEquals(2, (int) AppController.unreadCountsByConversation.get(42));
        assertEquals(1, (int) AppController.unreadCountsByConversation.get(43));
    }

    @Test
    public void stopsWithoutASocketWhenSignedOut() {
        // With all preferences cleared, the service stops itself and no socket is created.
        AppController.preferences.edit().clear().commit();
        service = Robolectric.buildService(ChatSocketService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(AppController.socket);
    }

    @Test
    public void reconnectsWhenTheNetworkReturnsAndStopsOnLogout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        startService();
        Phone.waitUntil("connected", () -> AppController.socket.connected());
        // Dropping the socket by hand and then announcing an active Wi-Fi network through the
        // connectivity broadcast must bring the connection back.
        AppController.socket.disconnect();
        Phone.waitUntil("dropped", () -> !AppController.socket.connected());
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.waitUntil("reconnected", () -> AppController.socket.connected());

        main.logout();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ChatSocketService.class.getName(), stopped.getComponent().getClassName());
        // Logout asks for the service to stop, and the test then destroys it itself, which clears
        // the socket; nulling the field keeps tearDown from destroying it a second time.
        service.destroy();
        service = null;
        assertNull(AppController.socket);
    }
}
