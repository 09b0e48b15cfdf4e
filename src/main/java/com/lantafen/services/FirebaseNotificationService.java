/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification, a shared
 * flag change, a stored preference or a conversation fetch. onMessageReceived dispatches on the
 * numeric type in the "d" data key and, for most types, on the sub-type in "e". It formats the "i"
 * payload into a string resource. showNotification creates the channel on first use, and for user
 * events it loads the sender's picture. It then posts a notification that reopens SplashActivity
 * at a target screen and records the text in Realm for the notifications screen. Flags set in
 * AppController tell other screens that new activity, posts or notifications arrived.
 */
package com.lantafen.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.greenrobot.eventbus.EventBus;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.lantafen.R;
import com.lantafen.SplashActivity;
import com.lantafen.app.AppController;

import db.NotificationRecord;

import io.realm.Realm;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import model.UserProfile;

import event.UpdateEvent;

import socket.SocketConnector;

import navigation.TargetScreen;

public class FirebaseNotificationService extends FirebaseMessagingService {

    /**
     * Uses the same "<user_id>_<auth_token>" form as the chat socket token, and is built once in
     * onCreate.
     */
    private String userKey;

    private SocketConnector messageHandler;

    private NotificationChannel notificationChannel;

    /**
     * Channels exist only from API 26, so on older versions nothing is created. The field makes
     * later calls return at once instead of registering the channel again.
     */
    private void createNotificationChannel() {
        if (this.notificationChannel != null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                this.notificationChannel = new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
                this.notificationChannel.enableLights(true);
                notificationManager.createNotificationChannel(this.notificationChannel);
            }
        }
    }

    /**
     * Picasso's get() blocks on the download, and FCM delivers onMessageReceived on a background
     * thread. The stored path is appended to the site root. A null picture or a failed download
     * returns null, and the notification falls back to text style.
     */
    private Bitmap loadProfileBitmap(final UserProfile user) {

        if (user.getProfilePicture() == null) return null;
        try {
            return Picasso.get().load("https://app.example" + user.getProfilePicture()).placeholder(R.drawable.bg_circle_high_transparent_gray).get();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Expects a JSON object with user_id, username, profile_picture and country_id. If any of
     * these keys is missing, get returns null and the following call throws. A JSON null or empty
     * picture leaves none set. Otherwise every "thumb_" is removed, so "/u/thumb_5.jpg" becomes
     * "/u/5.jpg".
     */
    private UserProfile parseUser(final String jsonString) {

        // Parse the notification data
        final JsonObject jsonObject = new Gson().fromJson(jsonString, JsonObject.class);
        final UserProfile user = new UserProfile();
        user.setId(jsonObject.get("user_id").getAsLong());
        user.setUsername(jsonObject.get("username").getAsString());
        final JsonElement profilePictureElement = jsonObject.get("profile_picture");
        if (!profilePictureElement.isJsonNull()) {
            final String profilePicture = profilePictureElement.getAsString();
            if (!profilePicture.equals("")) user.setProfilePicture(profilePicture.replace("thumb_", ""));
        }
        user.setCountryId(jsonObject.get("country_id").getAsInt());
        return user;
    }

    private void showTextNotification(final String message, final TargetScreen targetScreen) {
        showNotification(message, targetScreen, null);
    }

    /**
     * The ID comes from the clock: current milliseconds modulo Integer.MAX_VALUE, which keeps the
     * int cast non-negative. It serves as both the notification ID and the PendingIntent request
     * code, so separate notifications keep separate intents. A null user gives a text-only
     * notification.
     */
    private void showNotification(final String message, final TargetScreen targetScreen, final UserProfile user) {

        // Create a channel (API 26+)
        createNotificationChannel();

        // Prepare to show the notification
        int id = (int) ((new Date().getTime() % Integer.MAX_VALUE));


        NotificationCompat.Style style = new NotificationCompat.BigTextStyle().bigText(message);

        final Bitmap profileBitmap;
        if(user != null) {
            profileBitmap = loadProfileBitmap(user);
            // BigPictureStyle replaces the text style only when the picture loaded. Otherwise the
            // long message still expands as text.
            if(profileBitmap != null) style = new NotificationCompat.BigPictureStyle().bigPicture(profileBitmap);
        } else profileBitmap = null;

        // Necessary for notification channels for API 26+
        final NotificationCompat.Builder notificationCompatBuilder =
                new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setLargeIcon(profileBitmap)
                        .setStyle(style)
                        .setColor(Color.BLACK)
                        .setAutoCancel(true)
                        .setShowWhen(true)
                        .setLights(Color.BLUE, 400, 200)
                        .setDefaults(3).setContentIntent(null);

        // Open the splash screen, with the target screen and user if given
        Intent intent = new Intent(this, SplashActivity.class);
        // Extras are added only when given, so a plain text push opens the splash screen with
        // neither key set.
        if(targetScreen != null) intent.putExtra("target_screen", targetScreen);
        if(user != null) intent.putExtra("user", user);

        // FLAG_ONE_SHOT lets the intent fire once. Because each request code is unique, a new
        // notification never overwrites the extras of an earlier one.
        notificationCompatBuilder.setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

        // Dispatch notification
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(id, notificationCompatBuilder.build());

        // Keep it for the notifications screen, under the next free id
        final Realm realm = Realm.getDefaultInstance();
        // The next ID is the current maximum plus one, or 1 when the table is empty. It is
        // computed inside the transaction so the read and the insert happen together.
        realm.executeTransaction(r -> {
            final Number lastId = r.where(NotificationRecord.class).max("id");
            r.insertOrUpdate(new NotificationRecord(lastId == null ? 1 : lastId.longValue() + 1, message, new Date()));
        });
        // Closed here because getDefaultInstance opened a reference on this thread.
        realm.close();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // Read once per service instance. Without a stored auth token the key ends in "null", and
        // without a user ID it starts with "0".
        this.userKey = preferences.getLong("user_id", 0) + "_" + preferences.getString("auth_token", null);
        this.messageHandler = new SocketConnector(this);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        final Map<String, String> data = remoteMessage.getData();
        // Notification-only messages carry an empty data map. Their body is shown as plain text
        // with no target screen.
        if(data.isEmpty()) {
            final RemoteMessage.Notification notification = remoteMessage.getNotification();
            if(notification != null) showTextNotification(notification.getBody(), null);
            return;
        }

        // "d" holds the notification type, "e" the sub-type and "i" the payload
        final String type = data.get("d");
        // A non-numeric type throws NumberFormatException in the switch. A number with no matching
        // case does nothing.
        if(type == null) return;
        UserProfile user;
        switch (Integer.parseInt(type)) {
            case 3:
                // Type 3 only triggers a fetch of pending conversations with the stored key;
                // nothing is shown.
                messageHandler.fetchPendingConversations(this.userKey);
                Log.w("NOTIFICATION_SERVICE", "getPendingConversationsData");
                break;
            case 6:
                // A missing "e" key makes requireNonNull throw. Sub-type 0 is a gift that names
                // its sender from "i"; any other value is a token reward.
                switch (Integer.parseInt(Objects.requireNonNull(data.get("e")))) {
                    case 0:
                        AppController.giftReceived = true;
                        showTextNotification(String.format(getString(R.string.x_sent_you_a_gift), data.get("i")), TargetScreen.PROFILE);
                        break;
                    default:
                        showTextNotification(getString(R.string.tokens_rewarded), null);
                        // Posts an UpdateEvent so any EventBus subscriber can refresh after the
                        // reward.
                        EventBus.getDefault().post(new UpdateEvent());
                        break;
                }
                break;
            case 0:
                AppController.hasNewActivity = true;
                // Sub-types outside 0 to 3 still set hasNewActivity but show nothing. Each shown
                // case opens the conversations screen.
                switch (Integer.parseInt(Objects.requireNonNull(data.get("e")))) {
                    case 0:
                        showTextNotification(String.format(getString(R.string.sent_you_friend_req), data.get("i")), TargetScreen.CONVERSATIONS);
                        break;
                    case 1:
                        AppController.hasNewNotification = true;
                        AppController.hasNewActivity = true;
                        showTextNotification(String.format(getString(R.string.accepted_your_friend_req), data.get("i")), TargetScreen.CONVERSATIONS);
                        break;
                    case 2:
                        AppController.hasNewActivity = true;
                        showTextNotification(String.format(getString(R.string.declined_your_friend_req), data.get("i")), TargetScreen.CONVERSATIONS);
                        break;
                    case 3:
                        AppController.hasNewNotification = true;
                        showTextNotification(String.format(getString(R.string.ended_friendship), data.get("i")), TargetScreen.CONVERSATIONS);
                        break;
                }
                break;
            case 1:
                // Sub-type 0 sets hasNewPost, and sub-type 2 sets hasNewNotification. Any value
                // other than 0 to 3 shows nothing.
                switch (Integer.parseInt(Objects.requireNonNull(data.get("e")))) {
                    case 1:
                        showTextNotification(String.format(getString(R.string.your_post_skipped), data.get("i")), TargetScreen.PROFILE);
                        break;
                    case 2:
                        AppController.hasNewNotification = true;
                        showTextNotification(getString(R.string.your_sharing_archived), TargetScreen.HOME);
                        break;
                    case 3:
                        showTextNotification(String.format(getString(R.string.you_have_received_x_posts), data.get("i")), TargetScreen.RECEIVED_POSTS);
                        break;
                    case 0:
                        AppController.hasNewPost = true;
                        showTextNotification(getString(R.string.received_a_post), TargetScreen.RECEIVED_POSTS);
                        break;
                }
                break;
            case 8:
                AppController.hasNewNotification = true;
                // The payload is parsed as a user before branching. Sub-type 0 is a like and any
                // other value is an unlike; both open that user's profile.
                user = parseUser(data.get("i"));
                switch (Integer.parseInt(Objects.requireNonNull(data.get("e")))) {
                    case 0:
                        showNotification(String.format(getString(R.string.liked_you), user.getUsername()), TargetScreen.SHOW_PROFILE, user);
                        break;
                    default:
                        showNotification(String.format(getString(R.string.unliked_you), user.getUsername()), TargetScreen.SHOW_PROFILE, user);
                        break;
                }
                break;
            case 5:
                // Type 5 shows nothing; it only stores the preference as true for later reads.
                getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("show_rate_us_dialog", true).apply();
                break;
            case 4:
                // Type 4 shows the payload itself as the message.
                showTextNotification(data.get("i"), null);
                break;
            case 9:
                user = parseUser(data.get("i"));
                // Type 9 opens the visitor's profile, using their picture if it loads.
                showNotification(String.format(getString(R.string.visited_you), user.getUsername()), TargetScreen.SHOW_PROFILE, user);
                break;
        }
    }

    @Override
    public void onNewToken(String token) {
        // The refreshed token is only logged; nothing here sends it to the server.
        Log.w("New FCM Token", token);
    }
}
