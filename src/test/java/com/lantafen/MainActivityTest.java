/*
 * Drives MainActivity under Robolectric against the Phone helper's server and the shared
 * AppController preferences. Each test starts from a reset app with one signed-in account, builds
 * the activity, and checks three things: which fragment fills the content container, which screens
 * were started, and what was written to preferences. The content helper reads the current
 * fragment. findStarted drains the queue of started intents and consumes every intent it passes
 * over, so a later call never sees intents an earlier one skipped.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.waitFor;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.lantafen.app.AppController;
import com.google.firebase.messaging.FirebaseMessaging;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.browse.BrowseUsersFragment;
import app.browse.ConversationsFragment;
import app.browse.ProfileFragment;
import app.browse.ReceivedPostsFragment;
import app.dialog.ActionBlockedDialog;
import app.dialog.PremiumAdDialog;
import event.ConversationEvent;
import model.UserProfile;
import navigation.TargetScreen;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Signed in before every test; its id is what server switches such as refuse and setPremium
     * are keyed on.
     */
    private Phone.Account me;

    @Before
    public void signIn() {
        // freshApp runs before newAccount and signIn, so each test's account lands in a reset app.
        Phone.freshApp();
        me = Phone.newAccount("main", true, 83);
        Phone.signIn(me);
    }

    @Test
    public void tabsOpenTheirFragmentsAndSendPostAsksCanShare() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // Each tab click is followed by waitUntil because the swap of the content fragment may not
        // be finished when performClick returns.
        Phone.waitUntil("home tab", () -> content(activity) instanceof BrowseUsersFragment);
        activity.findViewById(R.id.navigation_conversations_container).performClick();
        Phone.waitUntil("conversations tab", () -> content(activity) instanceof ConversationsFragment);
        activity.findViewById(R.id.navigation_received_posts_container).performClick();
        Phone.waitUntil("received posts tab", () -> content(activity) instanceof ReceivedPostsFragment);
        activity.findViewById(R.id.navigation_profile_container).performClick();
        Phone.waitUntil("profile tab", () -> content(activity) instanceof ProfileFragment);
        activity.findViewById(R.id.navigation_home_container).performClick();
        Phone.waitUntil("home tab again", () -> content(activity) instanceof BrowseUsersFragment);

        // With no refusal in place, the send-post button starts SendPostActivity directly.
        activity.findViewById(R.id.navigation_send_post_container).performClick();
        Phone.waitUntil("send post screen", () -> findStarted(activity, SendPostActivity.class) != null);

        // Once the server refuses can_share for this account, and while the stored premium flag is
        // unset, the same button shows PremiumAdDialog instead of the send screen. The assert pins
        // the pager page it opens on.
        Phone.server().refuse(me.id, "/api/v1/can_share", true);
        activity.findViewById(R.id.navigation_send_post_container).performClick();
        PremiumAdDialog ad = waitFor(activity, PremiumAdDialog.class);
        assertEquals(4, ((ViewPager2) ad.requireView().findViewById(R.id.vp_premium_ad)).getCurrentItem());
        ad.dismiss();

        // With premium stored and the refusal still active, the click shows ActionBlockedDialog
        // with the blocked-sharing text rather than the ad.
        AppController.preferences.edit().putBoolean("premium", true).apply();
        activity.findViewById(R.id.navigation_send_post_container).performClick();
        assertEquals(activity.getString(R.string.sharing_feature_blocked), Screens.message(activity, ActionBlockedDialog.class));
    }

    @Test
    public void startSendsFcmTokenRefreshesPremiumAndFriendsTwiceADayAndAsksPermissions() {
        Phone.server().setPremium(me.id, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The token is read back from FirebaseMessaging so the wait can compare it with the stored
        // fcm_token.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Phone.waitUntil("token, premium and friends stored", () -> token.equals(AppController.preferences.getString("fcm_token", ""))
                && AppController.preferences.getBoolean("premium", false) && AppController.preferences.contains("friend_ids"));
        // For this fresh account the stored friend list is the JSON text [], an empty array.
        assertEquals("[]", AppController.preferences.getString("friend_ids", null));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));

        // The server now says not premium while the stored flag is still true, so the stored flag
        // only turns false if the activity asks again.
        Phone.server().setPremium(me.id, false);
        // 11 * 3600 * 1000 = 39,600,000 ms. A check that old is still fresh, so the second launch
        // keeps premium true.
        long elevenHoursAgo = System.currentTimeMillis() - 11 * 3600 * 1000L;
        AppController.preferences.edit().putLong("last_premium_check_timestamp", elevenHoursAgo).commit();
        MainActivity second = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // Waiting for the loader to disappear gives any refresh time to run before asserting that
        // none happened.
        Phone.waitUntil("the home list", () -> second.findViewById(R.id.loader).getVisibility() == View.GONE);
        assertTrue(AppController.preferences.getBoolean("premium", false));

        // Two more hours back makes the last check thirteen hours old, past the twice-a-day
        // window, so the third launch refetches and stores false.
        AppController.preferences.edit().putLong("last_premium_check_timestamp", elevenHoursAgo - 2 * 3600 * 1000L).commit();
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        Phone.waitUntil("premium refreshed", () -> !AppController.preferences.getBoolean("premium", true));
    }

    @Test
    public void showProfileTargetOpensTheUserAndConversationEventsToggleTheBadge() {
        UserProfile user = new UserProfile();
        user.setId(me.id + 1000);
        user.setUsername("target");
        // SHOW_PROFILE with a user extra makes MainActivity start ShowProfileActivity for that
        // user while the home tab still loads underneath.
        Intent intent = new Intent().putExtra("target_screen", TargetScreen.SHOW_PROFILE).putExtra("user", user);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent started = findStarted(activity, ShowProfileActivity.class);
        assertEquals(me.id + 1000, ((UserProfile) started.getSerializableExtra("user")).getId());
        Phone.waitUntil("home behind the profile", () -> content(activity) instanceof BrowseUsersFragment);

        ImageView chats = activity.findViewById(R.id.navigation_conversations);
        // The badge follows the argument of the latest ConversationEvent: 1 gives the second
        // bubbles drawable, and 3 puts back the plain one.
        EventBus.getDefault().post(new ConversationEvent(1));
        assertEquals(R.drawable.icon_chat_bubbles_2, shadowOf(chats.getDrawable()).getCreatedFromResId());
        EventBus.getDefault().post(new ConversationEvent(3));
        assertEquals(R.drawable.icon_chat_bubbles, shadowOf(chats.getDrawable()).getCreatedFromResId());

        // Even with an unread count stored, a launch targeting CONVERSATIONS shows the plain icon
        // once that tab is open.
        AppController.unreadCountsByConversation.put(5, 2);
        MainActivity onChats = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("target_screen", TargetScreen.CONVERSATIONS)).setup().get();
        Phone.waitUntil("conversations tab", () -> content(onChats) instanceof ConversationsFragment);
        ImageView icon = onChats.findViewById(R.id.navigation_conversations);
        assertEquals(R.drawable.icon_chat_bubbles, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backTwiceExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The first back press only shows the press-again toast; the second one finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the fragment currently in R.id.content, or null before one is attached.
     */
    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static Intent findStarted(FragmentActivity activity, Class<?> screen) {
        // Pops started intents until one whose component has the given class name appears. Intents
        // before it are discarded, and null means the queue ran out.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }
}
