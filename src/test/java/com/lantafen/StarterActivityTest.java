package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lantafen.app.AppController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import app.dialog.SimpleAlertDialog;
import app.dialog.SimpleHtmlDialog;
import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {

    @After
    public void tearDown() {
        Phone.server().fault("/login_with_google", null);
    }

    private static StarterActivity open() {
        Phone.server();
        return Robolectric.buildActivity(StarterActivity.class).setup().get();
    }

    private static String idToken(String email) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /** Taps "login with Google" and returns the sign-in screen's result as the host would. */
    private static void googleSignIn(StarterActivity starter, int resultCode, Intent data) {
        starter.findViewById(R.id.login_with_google).performClick();
        ShadowActivity.IntentForResult request = shadowOf(starter).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        shadowOf(starter).receiveResult(request.intent, resultCode, data);
    }

    private static void googleSignIn(StarterActivity starter, String idToken, String email) {
        googleSignIn(starter, Activity.RESULT_OK, new Intent().putExtra("id_token", idToken).putExtra("email", email));
    }

    private static <T extends Fragment> T shown(StarterActivity starter, Class<T> type) {
        Phone.waitUntil(type.getSimpleName(), () -> starter.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()) != null);
        return type.cast(starter.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    /** Taps a link, returns the text of the page it shows and closes the page. */
    private static String page(StarterActivity starter, int link) {
        starter.findViewById(link).performClick();
        SimpleHtmlDialog page = shown(starter, SimpleHtmlDialog.class);
        String text = text(page, R.id.html);
        page.requireView().findViewById(R.id.okay).performClick();
        Phone.waitUntil("the page to close", () -> starter.getSupportFragmentManager().findFragmentByTag("SimpleHtmlDialog") == null);
        return text;
    }

    private static String next(StarterActivity starter) {
        return shadowOf(starter).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void googleLoginStoresTheSessionAndOpensProfileCompletionOrMain() {
        StarterActivity starter = open();
        String email = "google" + System.nanoTime() + "@mail.example";
        googleSignIn(starter, idToken(email), email);
        Phone.waitUntil("the login", starter::isFinishing);
        assertEquals(CompleteProfileActivity.class.getName(), next(starter));
        SharedPreferences prefs = AppController.preferences;
        assertEquals(Phone.server().userId(email).longValue(), prefs.getLong("user_id", 0));
        assertTrue(prefs.getBoolean("login_with_google", false));
        assertEquals(32, prefs.getString("auth_token", "").length());
        assertFalse(prefs.contains("country_id"));

        Phone.Account account = Phone.newAccount("googler", false, 83);
        StarterActivity again = open();
        googleSignIn(again, idToken(account.email), account.email);
        Phone.waitUntil("the login", again::isFinishing);
        assertEquals(MainActivity.class.getName(), next(again));
        assertEquals(account.id, prefs.getLong("user_id", 0));
        assertEquals(83, prefs.getInt("country_id", -1));
        assertEquals("2000-01-15", prefs.getString("birthdate", null));
        assertEquals("[21]", prefs.getString("language_ids", null));
        assertFalse(prefs.getBoolean("gender", true));
    }

    @Test
    public void googleLoginFailuresKeepOrCloseTheScreenAsTheCodeSays() {
        StarterActivity starter = open();
        googleSignIn(starter, Activity.RESULT_CANCELED, null);
        Phone.waitUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(starter.getString(R.string.authentication_error), ShadowToast.getTextOfLatestToast());

        googleSignIn(starter, "not-a-jwt", "someone@mail.example");
        assertEquals(starter.getString(R.string.authentication_error), text(shown(starter, SimpleAlertDialog.class), R.id.message));
        assertFalse(starter.isFinishing());
        assertFalse(AppController.preferences.contains("user_id"));

        Phone.server().fault("/login_with_google", 500);
        googleSignIn(starter, idToken("someone@mail.example"), "someone@mail.example");
        Phone.waitUntil("the app to close", starter::isFinishing);
        assertEquals(starter.getString(R.string.unexpected_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesFaqAndEmailLogin() {
        StarterActivity starter = open();
        assertTrue(page(starter, R.id.tos).startsWith("Terms of use"));
        assertTrue(page(starter, R.id.privacy_policy).startsWith("Privacy policy"));

        starter.findViewById(R.id.faq).performClick();
        assertEquals(FAQActivity.class.getName(), next(starter));
        starter.findViewById(R.id.login_with_email).performClick();
        assertEquals(LoginWithEmailActivity.class.getName(), next(starter));
        assertTrue(starter.isFinishing());
    }
}
