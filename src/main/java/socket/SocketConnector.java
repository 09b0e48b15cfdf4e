package socket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;
import com.lantafen.services.ChatSocketService;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

import api.ApiServices;

import event.ConversationEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns unread-message news from the chat socket and from push messages into unread counts and
 * ConversationEvents for the screen in front.
 */
public class SocketConnector {

    /**
     * Everything this class touches is process-wide (AppController, ApiServices, EventBus), so the
     * context is not kept.
     */
    public SocketConnector(Context context) {
    }

    /**
     * Asks the server for the unread count of every conversation with unread messages, e.g.
     * {"42": 3}, and feeds each entry to updateConversation. Failures are ignored; the next
     * connect asks again.
     */
    public void fetchPendingConversations(String socketToken) {
        ApiServices.getMessageApi().getPendingConversationsData(socketToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    for (Map.Entry<String, JsonElement> entry : response.body().entrySet()) {
                        updateConversation(Long.parseLong(entry.getKey()), entry.getValue().getAsInt());
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Records the unread count and marks the conversations list for reload. Then only the screen
     * in front is told: an open chat (type 2, with the id, so the chat showing that conversation
     * fetches its messages), else the conversations tab (type 0, reload the list), else the main
     * screen (type 1, show the chat badge).
     */
    public void updateConversation(long conversationId, int count) {
        AppController.unreadCountsByConversation.put(conversationId, count);
        AppController.conversationsChanged = true;
        if (AppController.conversationVisible) {
            EventBus.getDefault().post(new ConversationEvent(2, conversationId));
        } else if (AppController.conversationsVisible) {
            EventBus.getDefault().post(new ConversationEvent(0));
        } else if (AppController.mainActivityVisible) {
            EventBus.getDefault().post(new ConversationEvent(1));
        }
    }

    /**
     * Makes sure the chat socket is up: an existing socket that dropped is reconnected, and
     * without a socket the service that creates it is started. Android may refuse to start a
     * service while the app is in the background; that is ignored and tried on the next call.
     */
    public static void connect(Activity activity) {
        if (AppController.socket != null) {
            if (!AppController.socket.connected()) AppController.socket.connect();
        } else {
            try {
                activity.startService(new Intent(activity, ChatSocketService.class));
            } catch (IllegalArgumentException | IllegalStateException ignored) {
            }
        }
    }
}
