/*
 * Hosts the main screen. A bottom bar of four tabs swaps fragments into the content container, and
 * a fifth button asks the server whether a post may be sent. On create it reads the target screen
 * and a user from the intent, selects that tab, and starts background refreshes of the FCM token,
 * premium status and friend ids. The last two run at most once per 12 hours, gated by timestamps
 * in shared preferences. While resumed it sets AppController.mainActivityVisible, listens on
 * EventBus for conversation events that swap the chat icon, and starts the chat socket service.
 * Back must be pressed twice within two seconds to leave.
 */
package com.lantafen;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import api.ApiServices;

import app.browse.BrowseUsersFragment;
import app.browse.ConversationsFragment;
import app.browse.ProfileFragment;
import app.browse.ReceivedPostsFragment;
import app.dialog.ActionBlockedDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.LoadingDialog;
import app.dialog.PremiumAdDialog;
import app.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;
import com.lantafen.services.ChatSocketService;

import event.ConversationEvent;

import helpers.PermissionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import model.UserProfile;

import navigation.TargetScreen;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {
    /**
     * Read from the intent extra "user" and used only for the SHOW_PROFILE target, to open that
     * user's profile.
     */
    private UserProfile profileUser;
    private AppCompatImageView homeIcon, conversationsIcon, receivedPostsIcon, profileIcon;
    private View homeDivider, conversationsDivider, receivedPostsDivider, profileDivider;
    /**
     * The four tab fragments are created once with the activity, so each tab switch puts the same
     * instance back into the container.
     */
    private final Fragment conversationsFragment = new ConversationsFragment();
    private final Fragment receivedPostsFragment = new ReceivedPostsFragment();
    private final Fragment homeFragment = new BrowseUsersFragment();
    private final Fragment profileFragment = new ProfileFragment();
    /**
     * canSendPost blocks repeat taps on the send button until the share check answers;
     * exitPressedOnce marks a first back press.
     */
    private boolean exitPressedOnce = false, canSendPost = true;
    /**
     * Kept so onDestroy can cancel a share check that is still pending.
     */
    private Call<ResponseBody> sendPostCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        TargetScreen targetSection = (TargetScreen) intent.getSerializableExtra("target_screen");

        // A missing extra falls back to the home tab.
        if (targetSection == null)
            targetSection = TargetScreen.HOME;


        profileUser = (UserProfile) intent.getSerializableExtra("user");

        bindNavigation();
        selectTab(targetSection);

        // With unread conversations the chat icon gets its badge drawable, except when opening
        // straight on the conversations tab.
        if (AppController.unreadCountsByConversation.size() > 0 &&
                targetSection != TargetScreen.CONVERSATIONS)
            showChatBadge();

        fetchFcmToken();
        refreshPremiumStatus();
        refreshFriendIds();
        PermissionHelper.checkPermissions(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes the call's onFailure run with isCanceled true, and that handler returns
        // before touching the dialog or views.
        if (sendPostCall != null)
            sendPostCall.cancel();

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationEvent event) {
        // Type 1 shows the badge; type 3 removes it and tints the icon black. Any other type is
        // ignored.
        switch (event.getType()) {
            case 1:
                showChatBadge();

                break;
            case 3:
                hideChatBadge();

                ImageViewCompat.setImageTintList(conversationsIcon, ColorStateList.valueOf(Color.BLACK));
        }
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the register in onResume, so each resume registers on
        // EventBus exactly once.
        AppController.mainActivityVisible = false;

        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppController.mainActivityVisible = true;

        EventBus.getDefault().register(this);

        // startService can throw IllegalStateException when the app may not start a service; both
        // exceptions are swallowed so resume continues without the socket service.
        try {
            startService(new Intent(getBaseContext(), ChatSocketService.class));
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalStateException ignored) {
        }

        // Re-applies the badge on each resume, catching unread messages that arrived while events
        // were not being received.
        if (AppController.unreadCountsByConversation.size() > 0)
            showChatBadge();
    }

    private void bindNavigation() {
        LinearLayout navigationHome = findViewById(R.id.navigation_home_container);
        LinearLayout navigationConversations = findViewById(R.id.navigation_conversations_container);
        LinearLayout navigationReceivedPosts = findViewById(R.id.navigation_received_posts_container);
        LinearLayout navigationProfile = findViewById(R.id.navigation_profile_container);

        LinearLayout navigationSendPost = findViewById(R.id.navigation_send_post_container);
        navigationSendPost.setOnClickListener(this::onSendPostClicked);

        homeIcon = findViewById(R.id.navigation_home);
        conversationsIcon = findViewById(R.id.navigation_conversations);
        receivedPostsIcon = findViewById(R.id.navigation_received_posts);
        profileIcon = findViewById(R.id.navigation_profile);

        homeDivider = findViewById(R.id.navigation_home_divider);
        conversationsDivider = findViewById(R.id.navigation_conversations_divider);
        receivedPostsDivider = findViewById(R.id.navigation_received_posts_divider);
        profileDivider = findViewById(R.id.navigation_profile_divider);

        navigationHome.setOnClickListener(this::onHomeClicked);
        navigationConversations.setOnClickListener(this::onConversationsClicked);
        navigationReceivedPosts.setOnClickListener(this::onReceivedPostsClicked);
        navigationProfile.setOnClickListener(this::onProfileClicked);
    }

    private void resetNavigation() {
        // The conversations icon is greyed only with no unread conversations; otherwise the
        // cleared tint from showChatBadge is kept so the badge drawable keeps its own colours.
        if (AppController.unreadCountsByConversation.size() == 0) {
            ImageViewCompat.setImageTintList(conversationsIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorLowTransparentGray)));
        }

        conversationsDivider.setBackgroundColor(Color.TRANSPARENT);
        ImageViewCompat.setImageTintList(homeIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorLowTransparentGray)));
        homeDivider.setBackgroundColor(Color.TRANSPARENT);
        ImageViewCompat.setImageTintList(receivedPostsIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorLowTransparentGray)));
        receivedPostsDivider.setBackgroundColor(Color.TRANSPARENT);
        ImageViewCompat.setImageTintList(profileIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorLowTransparentGray)));
        profileDivider.setBackgroundColor(Color.TRANSPARENT);
    }

    private void onHomeClicked(View view) {
        selectTab(TargetScreen.HOME);
    }

    private void onConversationsClicked(View view) {
        selectTab(TargetScreen.CONVERSATIONS);
    }

    private void onReceivedPostsClicked(View view) {
        selectTab(TargetScreen.RECEIVED_POSTS);
    }

    private void onProfileClicked(View view) {
        selectTab(TargetScreen.PROFILE);
    }

    private void selectTab(TargetScreen section) {
        // Every tab is greyed first, then only the chosen one gets a black icon and divider.
        // SHOW_PROFILE highlights home and then opens the profile screen on top.
        resetNavigation();

        if (section == TargetScreen.HOME) {
            showFragment(homeFragment);

            ImageViewCompat.setImageTintList(homeIcon, ColorStateList.valueOf(Color.BLACK));
            homeDivider.setBackgroundColor(Color.BLACK);
        } else if (section == TargetScreen.CONVERSATIONS) {
            showFragment(conversationsFragment);

            ImageViewCompat.setImageTintList(conversationsIcon, ColorStateList.valueOf(Color.BLACK));
            conversationsDivider.setBackgroundColor(Color.BLACK);
        } else if (section == TargetScreen.RECEIVED_POSTS) {
            showFragment(receivedPostsFragment);

            ImageViewCompat.setImageTintList(receivedPostsIcon, ColorStateList.valueOf(Color.BLACK));
            receivedPostsDivider.setBackgroundColor(Color.BLACK);
        } else if (section == TargetScreen.PROFILE) {
            showFragment(profileFragment);

            ImageViewCompat.setImageTintList(profileIcon, ColorStateList.valueOf(Color.BLACK));
            profileDivider.setBackgroundColor(Color.BLACK);
        } else if (section == TargetScreen.SHOW_PROFILE) {
            showFragment(homeFragment);

            ImageViewCompat.setImageTintList(homeIcon, ColorStateList.valueOf(Color.BLACK));
            homeDivider.setBackgroundColor(Color.BLACK);

            openProfile(profileUser);
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment is in the content container, and commit runs the
        // transaction later on the main thread.
        getSupportFragmentManager().
                beginTransaction().
                replace(R.id.content, fragment).
                commit();
    }

    private void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(this::onFcmTokenResult);
    }

    private void onFcmTokenResult(Task<String> task) {
        if (!task.isSuccessful()) {
            // A failed token fetch is only logged, with no retry until the next create.
            Log.w("", "Fetching FCM registration token failed", task.getException());

            return;
        }

        String fcmToken = task.getResult();
        Log.i("FCM Token", "FCM registration token obtained");

        // Uploads only when the token differs from the stored one. The stored value changes only
        // after a successful upload, so a failed upload is retried on the next create.
        if (!AppController.preferences.getString("fcm_token", "").equals(fcmToken)) {
            uploadFcmToken(fcmToken);
        }
    }

    private void uploadFcmToken(String fcmToken) {
        JsonObject params = new JsonObject();
        params.addProperty("fcm_token", fcmToken);

        ApiServices.getProfileApi().updateFcmToken(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    AppController.preferences.edit()
                            .putString("fcm_token", fcmToken)
                            .apply();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.w("FCM Error !", "");
            }
        });
    }

    private void refreshFriendIds() {
        // The default of 0 makes the first check always proceed.
        long timestamp = AppController.preferences.getLong("last_friends_ids_check_timestamp", 0);

        // 60*60*12*1000 is 43,200,000 ms, 12 hours; a check 5 hours ago returns here. The
        // timestamp is written only on a 200, so failures retry on the next create.
        if ((System.currentTimeMillis() - timestamp) < (60 * 60 * 12 * 1000))
            return;

        ApiServices.getFriendApi().getFriendIds().enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.code() == 200) {
                    JsonArray array = response.body();
                    List<Long> friendIds = new ArrayList<>();

                    for (int i = 0; i < array.size(); i++) {
                        friendIds.add(array.get(i).getAsLong());
                    }

                    // The ids are stored as the list's string form, such as "[3, 17]".
                    AppController.preferences.edit()
                            .putString("friend_ids", friendIds.toString())
                            .putLong("last_friends_ids_check_timestamp", System.currentTimeMillis())
                            .apply();
                } else if (response.code() == 401) {
                    // A 401 on any of these background calls goes to the shared unauthorized
                    // handling.
                    handleUnauthorized();
                } else {
                    Log.w("FRIENDS_IDS", "Friends ids cannot be obtained!");
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Log.w("FRIENDS_IDS", "Friends ids cannot be obtained!");
            }
        });
    }

    private void refreshPremiumStatus() {
        long timestamp = AppController.preferences.getLong("last_premium_check_timestamp", 0);

        // Same 12-hour gate as the friend ids, with its own timestamp key.
        if ((System.currentTimeMillis() - timestamp) < (60 * 60 * 12 * 1000))
            return;

        ApiServices.getUserStatusApi().getPremiumStatus().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    JsonObject jObject = response.body();

                    // The premium flag stored here is read later in the share check's 403 branch
                    // to choose which dialog to show.
                    AppController.preferences.edit()
                            .putBoolean("premium", jObject.get("premium").getAsBoolean())
                            .putLong("last_premium_check_timestamp", System.currentTimeMillis())
                            .apply();
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    Log.w("PREMIUM_STATUS", "Premium status cannot be updated!");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.w("PREMIUM_STATUS", "Premium status cannot be updated!");
            }
        });
    }

    private void onSendPostClicked(View view) {
        if (!canSendPost)
            return;

        // Cleared before the request and set back in both callbacks, except after cancellation.
        canSendPost = false;

        requestSendPost();
    }

    private void requestSendPost() {
        LoadingDialog loader = LoadingDialog.newInstance();
        // A loading dialog covers the screen until the share check answers.
        loader.showDialog(MainActivity.this);

        sendPostCall = ApiServices.getShareApi().canShare();
        sendPostCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // After cancellation from onDestroy nothing is touched, because the activity is
                // being destroyed.
                if (call.isCanceled()) return;
                loader.dismissAllowingStateLoss();

                canSendPost = true;

                AppUtils.showDialog(MainActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loader.dismissAllowingStateLoss();

                canSendPost = true;

                // 200 opens the send screen. A 403 means sharing is refused: premium users see a
                // blocked message, and others get the premium ad opened at page 4.
                if (response.code() == 200) {
                    startActivity(new Intent(MainActivity.this, SendPostActivity.class));
                } else if (response.code() == 403) {
                    if (AppController.preferences.getBoolean("premium", false)) {
                        new ActionBlockedDialog()
                                .setMessage(getString(R.string.sharing_feature_blocked))
                                .showDialog(MainActivity.this);
                    } else {
                        new PremiumAdDialog().withInitialPage(4)
                                .showIn(MainActivity.this);
                    }
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    AppUtils.showDialog(MainActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }
        });
    }

    private void showChatBadge() {
        // Clearing the tint lets the badge drawable show its own colours instead of one flat tint.
        ImageViewCompat.setImageTintList(conversationsIcon, null);

        conversationsIcon.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.icon_chat_bubbles_2));
    }

    private void hideChatBadge() {
        // Only swaps the drawable; the caller sets the tint, as onEvent does with black.
        conversationsIcon.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.icon_chat_bubbles));
    }

    private void openProfile(UserProfile user) {
        Bundle bundle = new Bundle();
        // The user travels as a Serializable extra under "user".
        bundle.putSerializable("user", user);

        Intent intent = new Intent(MainActivity.this, ShowProfileActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // A second back press within 2000 ms closes every activity in the task. The timer runs on
        // its own thread, clears the flag when the window ends and then stops its thread.
        if (exitPressedOnce) {
            finishAffinity();
        } else {
            exitPressedOnce = true;

            // The toast tells the user that a second press within the window will exit.
            showToastResourceWithDuration(R.string.press_again_to_exit, Toast.LENGTH_SHORT);

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPressedOnce = false;
                    timer.cancel();
                }
            }, 2000);
        }
    }
}
