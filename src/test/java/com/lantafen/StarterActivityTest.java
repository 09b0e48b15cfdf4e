/*
 * Robolectric tests of StarterActivity, the screen offering Google login, email login, the FAQ and
 * the terms and privacy pages. googleSignIn plays the host's part: it taps the Google button,
 * checks that the pending request has code 100 and feeds back a result, either raw or as an
 * id_token and email pair built by idToken. Successful logins are checked through the values left
 * in AppController.preferences, and failures through toasts, alerts and whether the screen
 * finishes. tearDown lifts the login fault that one test sets.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.started;
import static support.Screens.text;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lantafen.app.AppController;

import org.junit.After;
import org.junit.Before;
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
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {

    @Before
    public void setUp() {
        Phone.freshApp();
    }

    @After
    public void tearDown() {
        Phone.server().fault("/login_with_google", null);
    }

    private static StarterActivity open() {
        return Robolectric.buildActivity(StarterActivity.class).setup().get();
    }

    private static String idToken(String email) {
        // The token takes the shape of a JWT: a base64url header and a payload holding just the
        // email, both without padding, joined by dots and followed by a fixed signature segment.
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

    /** Taps a link, returns the text of the page it shows and closes the page. */
    private static String page(StarterActivity starter, int link) {
        starter.findViewById(link).performClick();
        // The text is read before tapping okay, and the helper then waits until the dialog is
        // gone, so no page is left open when the next link is tapped.
        String text = text(Screens.dialog(starter, SimpleHtmlDialog.class), R.id.html);
        Screens.dialog(starter, SimpleHtmlDialog.class).findViewById(R.id.okay).performClick();
        Phone.waitUntil("the page to close", () -> Screens.shown(starter, SimpleHtmlDialog.class) == null);
        return text;
    }

    @Test
    public void googleLoginStoresTheSessionAndOpensProfileCompletionOrMain() {
        StarterActivity starter = open();
        // A nanoTime suffix gives an address the server has not seen, so this login creates a new
        // user without a country and lands on profile completion.
        String email = "google" + System.nanoTime() + "@mail.example";
        googleSignIn(starter, idToken(email), email);
        Phone.waitUntil("the login", starter::isFinishing);
        started(starter, CompleteProfileActivity.class);
        SharedPreferences prefs = AppController.preferences;
        assertEquals(Phone.server().userId(email).longValue(), prefs.getLong("user_id", 0));
        assertTrue(prefs.getBoolean("login_with_google", false));
        // The stored auth token must be 32 characters long, and no country is stored yet for the
        // new user.
        assertEquals(32, prefs.getString("auth_token", "").length());
        assertFalse(prefs.contains("country_id"));

        // The second login uses an account that already has a country, so it goes to MainActivity,
        // and the preferences take that account's country, birthdate, language ids and gender.
        Phone.Account account = Phone.newAccount("googler", false, 83);
        StarterActivity again = open();
        googleSignIn(again, idToken(account.email), account.email);
        Phone.waitUntil("the login", again::isFinishing);
        started(again, MainActivity.class);
        assertEquals(account.id, prefs.getLong("user_id", 0));
        assertEquals(83, prefs.getInt("country_id", -1));
        assertEquals("2000-01-15", prefs.getString("birthdate", null));
        assertEquals("[21]", prefs.getString("language_ids", null));
        assertFalse(prefs.getBoolean("gender", true));
    }

    @Test
    public void googleLoginFailuresKeepOrCloseTheScreenAsTheCodeSays() {
        StarterActivity starter = open();
        // A cancelled sign-in result produces the authentication-error toast.
        googleSignIn(starter, Activity.RESULT_CANCELED, null);
        Phone.waitUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(starter.getString(R.string.authentication_error), ShadowToast.getTextOfLatestToast());

        // A token that is not shaped like a JWT gets an alert instead, and the screen stays open
        // with no user stored.
        googleSignIn(starter, "not-a-jwt", "someone@mail.example");
        assertEquals(starter.getString(R.string.authentication_error), Screens.message(starter, SimpleAlertDialog.class));
        assertFalse(starter.isFinishing());
        assertFalse(AppController.preferences.contains("user_id"));

        // A server error on the Google login endpoint closes the screen with the unexpected-error
        // toast instead of keeping it open.
        Phone.server().fault("/login_with_google", 500);
        googleSignIn(starter, idToken("someone@mail.example"), "someone@mail.example");
        Phone.waitUntil("the app to close", starter::isFinishing);
        assertEquals(starter.getString(R.string.unexpected_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesFaqAndEmailLogin() {
        StarterActivity starter = open();
        // Each page dialog is recognised by the opening words of its HTML text.
        assertTrue(page(starter, R.id.tos).startsWith("Terms of use"));
        assertTrue(page(starter, R.id.privacy_policy).startsWith("Privacy policy"));

        starter.findViewById(R.id.faq).performClick();
        started(starter, FAQActivity.class);
        // Email login opens its own screen and finishes the starter.
        starter.findViewById(R.id.login_with_email).performClick();
        started(starter, LoginWithEmailActivity.class);
        assertTrue(starter.isFinishing());
    }
}
