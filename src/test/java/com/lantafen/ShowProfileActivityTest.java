/*
 * Robolectric tests drive ShowProfileActivity for another user, for the signed-in user, and for
 * users who block the viewer or do not exist, with data seeded through the test server's API. The
 * open helper builds the screen from an intent carrying a UserProfile with only id, username and
 * country, then waits for the main container to turn visible. Tests then read the shown fields,
 * press like, report, block, send post and send gift, and check both the screen and the server's
 * lists. Premium state is switched through AppController.preferences.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Phone.V1;
import static support.Phone.V2;
import static support.Phone.json;
import static support.Screens.started;
import static support.Screens.text;
import static support.Screens.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonElement;
import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.dialog.ActionBlockedDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.PremiumAdDialog;
import app.dialog.ReportDialog;
import app.dialog.ShowProfileOptionsDialog;
import app.flags.LanguageFlags;
import model.UserProfile;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class ShowProfileActivityTest {

    /**
     * me views her profile, and both are fresh accounts made for each test.
     */
    private Phone.Account me, her;

    @Before
    public void signIn() {
        Phone.freshApp();
        me = Phone.newAccount("viewer", true, 83);
        her = Phone.newAccount("viewed", false, 140);
        Phone.signIn(me);
    }

    @Test
    public void profileShowsEverythingAndLikeUnlikeChangeTheCount() {
        // One upload gives the photo list its single expected item.
        attachPhoto(her);
        Phone.call(her, "PATCH", V2 + "change_description", json("description", "Hello there"));
        Phone.call(her, "PATCH", V2 + "change_social_links", json("facebook_username", "herface"));
        Phone.Account fan = Phone.newAccount("fan", true, 83);
        Phone.call(fan, "POST", V1 + "like", json("user_id", her.id));
        // Sends the first gift priced at 50 or less and stops, so exactly one gift is received.
        for (JsonElement gift : Phone.call(fan, "GET", V2 + "gifts", null).getAsJsonArray()) {
            if (gift.getAsJsonObject().get("price").getAsInt() > 50) continue;
            Phone.call(fan, "POST", V2 + "send_gift", json("giftId", gift.getAsJsonObject().get("id"), "target_user_id", her.id));
            break;
        }

        ShowProfileActivity profile = open(her);
        assertEquals(her.username, text(profile, R.id.username));
        assertEquals("Martinique", text(profile, R.id.country_name));
        assertNotNull(((ImageView) profile.findViewById(R.id.country_flag)).getDrawable());
        assertEquals(R.drawable.icon_female, shadowOf(((ImageView) profile.findViewById(R.id.gender_image)).getDrawable()).getCreatedFromResId());
        assertEquals("January 15 2000", text(profile, R.id.birthdate));
        assertEquals(LanguageFlags.languageNames.get(21), text(profile, R.id.languages));
        assertEquals("Hello there", text(profile, R.id.description));
        assertEquals(1, ((RecyclerView) profile.findViewById(R.id.rv_photos)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) profile.findViewById(R.id.rv_received_gifts)).getAdapter().getItemCount());
        // Only a Facebook name was set, so the Instagram link is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.instagram).getVisibility());
        // A non-premium viewer sees the banner ad, unlike the premium case below.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.banner_ad_container).getVisibility());
        profile.findViewById(R.id.facebook).performClick();
        Intent browser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://facebook.com/herface", browser.getDataString());

        // The count starts at 1 from the fan's like. Liking raises it to 2, and unliking brings it
        // back.
        assertEquals("1", text(profile, R.id.likes));
        profile.findViewById(R.id.like).performClick();
        // The like request runs asynchronously, and the unlike button turning visible marks its
        // success.
        Phone.waitUntil("liked", () -> profile.findViewById(R.id.unlike).getVisibility() == View.VISIBLE);
        assertEquals("2", text(profile, R.id.likes));
        assertEquals(2, Phone.call(her, "GET", V1 + "liking_users", null).getAsJsonArray().size());
        profile.findViewById(R.id.unlike).performClick();
        Phone.waitUntil("unliked", () -> profile.findViewById(R.id.like).getVisibility() == View.VISIBLE);
        assertEquals("1", text(profile, R.id.likes));
    }

    @Test
    public void refusedLikeOffersPremiumOrSaysBlocked() {
        Phone.server().refuse(me.id, "/api/v1/like", true);
        ShowProfileActivity profile = open(her);
        profile.findViewById(R.id.like).performClick();
        // A non-premium user whose like is refused is offered premium, and the count stays at 0.
        PremiumAdDialog ad = waitFor(profile, PremiumAdDialog.class);
        assertEquals(6, ((ViewPager2) ad.requireView().findViewById(R.id.vp_premium_ad)).getCurrentItem());
        assertEquals("0", text(profile, R.id.likes));

        // With premium set, the banner ad is hidden and the same refusal shows ActionBlockedDialog
        // with the blocked-feature message instead.
        AppController.preferences.edit().putBoolean("premium", true).apply();
        ShowProfileActivity premium = open(her);
        assertEquals(View.GONE, premium.findViewById(R.id.banner_ad_container).getVisibility());
        premium.findViewById(R.id.like).performClick();
        assertEquals(premium.getString(R.string.giving_like_feature_blocked), Screens.message(premium, ActionBlockedDialog.class));
    }

    @Test
    public void sendPostAndSendGiftOpenTheirScreensForThisUser() {
        ShowProfileActivity profile = open(her);
        profile.findViewById(R.id.send_post).performClick();
        // The send post screen starts asynchronously, so the test waits for a started intent
        // first.
        Phone.waitUntil("send post screen", () -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent post = started(profile, SendPostActivity.class);
        // Each started screen receives this profile's user in the "user" extra.
        assertEquals(her.id, ((UserProfile) post.getSerializableExtra("user")).getId());

        profile.findViewById(R.id.send_gift).performClick();
        Intent gift = started(profile, SendGiftActivity.class);
        assertEquals(her.id, ((UserProfile) gift.getSerializableExtra("user")).getId());
        // The profile screen is finishing once the gift screen has started.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void optionsReportWithAReasonAndBlockAfterConfirming() {
        ShowProfileActivity profile = open(her);
        profile.findViewById(R.id.options).performClick();
        waitFor(profile, ShowProfileOptionsDialog.class).requireView().findViewById(R.id.report).performClick();
        ReportDialog report = waitFor(profile, ReportDialog.class);
        // Confirming with no reason picked only shows the report_alert toast. Picking scam and
        // confirming again sends the report.
        report.requireView().findViewById(R.id.confirm).performClick();
        assertEquals(profile.getString(R.string.report_alert), ShadowToast.getTextOfLatestToast());
        report.requireView().findViewById(R.id.scam).performClick();
        report.requireView().findViewById(R.id.confirm).performClick();
        Phone.waitUntil("reported", () -> profile.getString(R.string.user_reported).equals(ShadowToast.getTextOfLatestToast()));

        profile.findViewById(R.id.options).performClick();
        waitFor(profile, ShowProfileOptionsDialog.class).requireView().findViewById(R.id.block).performClick();
        // Once the block is confirmed, the screen finishes with the user_blocked toast and her id
        // heads the server's blocked list.
        Screens.confirm(profile);
        Phone.waitUntil("blocked", profile::isFinishing);
        assertEquals(profile.getString(R.string.user_blocked), ShadowToast.getTextOfLatestToast());
        assertEquals(her.id, Phone.call(me, "GET", V1 + "blocked_users", null)
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong());
    }

    @Test
    public void ownBlockedAndUnknownProfiles() {
        ShowProfileActivity own = open(me);
        // On one's own profile the like controls and send post are hidden.
        assertEquals(View.GONE, own.findViewById(R.id.like_unlike_container).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.send_post).getVisibility());

        Phone.call(her, "POST", V1 + "block_user", json("user_id", me.id));
        // Built directly rather than through open, since open waits for a main container that
        // stays hidden here.
        ShowProfileActivity blocked = Robolectric.buildActivity(ShowProfileActivity.class, intent(her)).setup().get();
        assertEquals(blocked.getString(R.string.you_are_not_authorized_to_do_this), Screens.alert(blocked));
        assertTrue(blocked.isFinishing());
        assertEquals(View.GONE, blocked.findViewById(R.id.main_container).getVisibility());

        UserProfile nobody = new UserProfile();
        // An id no test account is expected to hold, so loading fails and ConnectionErrorDialog
        // appears.
        nobody.setId(Long.MAX_VALUE / 2);
        ShowProfileActivity unknown = Robolectric.buildActivity(ShowProfileActivity.class,
                new Intent().putExtra("user", nobody)).setup().get();
        waitFor(unknown, ConnectionErrorDialog.class);
    }

    private static Intent intent(Phone.Account account) {
        // The profile holds only id, username and country id, and the screen loads the rest.
        UserProfile user = new UserProfile();
        user.setId(account.id);
        user.setUsername(account.username);
        user.setCountryId(account.countryId);
        return new Intent().putExtra("user", user);
    }

    private static ShowProfileActivity open(Phone.Account account) {
        ShowProfileActivity profile = Robolectric.buildActivity(ShowProfileActivity.class, intent(account)).setup().get();
        // Callers get the screen only after its main container is visible.
        Phone.waitUntil("the profile", () -> profile.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        return profile;
    }

    private static void attachPhoto(Phone.Account account) {
        // Uploads a three-byte image part as a multipart form to the attachment endpoint.
        Phone.upload(account, V1 + "add_profile_attachment", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image", "0.jpg", RequestBody.create(MediaType.get("image/*"), new byte[]{1, 2, 3})).build());
    }
}
