/*
 * Tests sign-in by e-mail: the user enters an address, the server sends a security code, and
 * entering that code finishes the screen. It then starts CompleteProfileActivity for a new user or
 * MainActivity for a complete profile, and stores the account in preferences. next types into one
 * field and taps the shared next button, so one helper drives both steps.
 * Phone.server().securityCode reads the code issued for an address.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Screens.alert;
import static support.Screens.started;
import static support.Screens.text;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class LoginWithEmailActivityTest {

    @Before
    public void setUp() {
        // Each test starts from a fresh app so no earlier sign-in is stored.
        Phone.freshApp();
    }

    private static LoginWithEmailActivity open() {
        return Robolectric.buildActivity(LoginWithEmailActivity.class).setup().get();
    }

    private static void next(LoginWithEmailActivity login, int field, String text) {
        ((EditText) login.findViewById(field)).setText(text);
        login.findViewById(R.id.next).performClick();
    }

    /** Sends the e-mail and waits for the security code field. */
    private static void requestCode(LoginWithEmailActivity login, String email) {
        next(login, R.id.email, email);
        Phone.waitUntil("the code field", () -> login.findViewById(R.id.security_code).getVisibility() == View.VISIBLE);
    }

    /** Signs in with the code the server sends. */
    private static LoginWithEmailActivity signIn(String email) {
        LoginWithEmailActivity login = open();
        requestCode(login, email);
        next(login, R.id.security_code, Phone.server().securityCode(email));
        Phone.waitUntil("the login", login::isFinishing);
        return login;
    }

    @Test
    public void newUserSignsInByEmailCodeToCompleteTheProfileAndACompleteOneGoesToMain() {
        // nanoTime makes the address new to the server on every run.
        String email = "newcomer" + System.nanoTime() + "@mail.example";
        started(signIn(email), CompleteProfileActivity.class);
        SharedPreferences prefs = AppController.preferences;
        assertEquals(Phone.server().userId(email).longValue(), prefs.getLong("user_id", 0));
        assertEquals(email, prefs.getString("email", null));
        // The stored auth token is 32 characters long, and a new user has no picture or country
        // yet.
        assertEquals(32, prefs.getString("auth_token", "").length());
        assertNull(prefs.getString("profile_picture", null));
        assertFalse(prefs.contains("country_id"));

        Phone.Account account = Phone.newAccount("returning", false, 83);
        // An existing account goes straight to MainActivity with its profile copied into
        // preferences.
        started(signIn(account.email), MainActivity.class);
        assertEquals(account.id, prefs.getLong("user_id", 0));
        assertEquals(account.username, prefs.getString("username", null));
        assertFalse(prefs.getBoolean("gender", true));
        assertEquals("2000-01-15", prefs.getString("birthdate", null));
        assertEquals(83, prefs.getInt("country_id", -1));
        assertEquals("[21]", prefs.getString("language_ids", null));
    }

    @Test
    public void badEmailsAndCodesGetTheirMessagesAndBackGoesToWelcome() {
        LoginWithEmailActivity login = open();
        // Empty and incomplete addresses both get invalid_email, and the code field stays hidden.
        next(login, R.id.email, "");
        assertEquals(login.getString(R.string.invalid_email), alert(login));
        next(login, R.id.email, "someone@");
        assertEquals(login.getString(R.string.invalid_email), alert(login));
        assertEquals(View.GONE, login.findViewById(R.id.security_code).getVisibility());

        String email = "typo" + System.nanoTime() + "@mail.example";
        requestCode(login, email);
        // Once a code is sent, the message names the address and the e-mail field is hidden.
        assertEquals(String.format(login.getString(R.string.security_code_sent), email), text(login, R.id.message));
        assertEquals(View.GONE, login.findViewById(R.id.email).getVisibility());
        // A five-digit code is rejected.
        next(login, R.id.security_code, "12345");
        assertEquals(login.getString(R.string.incorrect_security_code), alert(login));
        String code = Phone.server().securityCode(email);
        // Picks a six-digit code that is sure to differ from the real one: 111111 if the real code
        // is 000000, otherwise 000000.
        next(login, R.id.security_code, code.equals("000000") ? "111111" : "000000");
        assertEquals(login.getString(R.string.incorrect_security_code), alert(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.security_code).getVisibility());
        // Failed codes leave the screen open and store no user id.
        assertFalse(login.isFinishing());
        assertEquals(0, AppController.preferences.getLong("user_id", 0));

        // Back from the code step returns to WelcomeActivity.
        login.onBackPressed();
        started(login, WelcomeActivity.class);
        assertTrue(login.isFinishing());
    }
}
