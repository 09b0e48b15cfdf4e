/*
 * Walks CompleteProfileActivity through four steps: gender, birthdate, country and languages. next
 * advances, and each step raises an alert when its answer is missing. The open helper logs a new
 * email into the Phone server, stores the returned user in preferences and builds the activity,
 * keeping the user id so the server can refuse that user's complete_profile call. A successful
 * submit finishes the screen, starts UploadProfilePictureActivity and writes the answers both to
 * preferences and to the server user.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static support.Screens.alert;
import static support.Screens.pickDate;
import static support.Screens.text;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.dialog.ChooseCountryDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.ChooseLanguagesDialog;
import model.Country;
import model.Language;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class CompleteProfileActivityTest {

    /**
     * Set by open and used to aim server refusals at this user.
     */
    private long userId;

    @Before
    public void setUp() {
        Phone.freshApp();
    }

    /** A new user, whose profile is not complete, stored as the login screen stores it. */
    private CompleteProfileActivity open(String email) {
        JsonObject user = Phone.login(email);
        userId = user.get("id").getAsLong();
        // Written before the activity is built, so it starts with this user in place.
        AppController.preferences.edit().putLong("user_id", userId).putString("auth_token", user.get("auth_token").getAsString())
                .putString("email", email).putString("username", user.get("username").getAsString()).apply();
        return Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
    }

    private static String nextAlert(CompleteProfileActivity activity) {
        activity.findViewById(R.id.next).performClick();
        // Taps next and returns the text of the alert it raises.
        return alert(activity);
    }

    private static RecyclerView list(CompleteProfileActivity activity, Class<? extends DialogFragment> type, int id) {
        // Finds the shown dialog of the given type, then lays out its list so its rows exist as
        // children to click.
        return Screens.laidOut(Screens.dialog(activity, type).findViewById(id));
    }

    @Test
    public void fourStepsSubmitTheProfileAndOpenThePictureScreen() {
        // nanoTime makes the email unique, so each run signs up a new user whose profile is not
        // complete.
        String email = "fresh" + System.nanoTime() + "@mail.example";
        CompleteProfileActivity activity = open(email);
        // Choosing female stores gender as false in preferences and on the server.
        activity.findViewById(R.id.female_content).performClick();
        activity.findViewById(R.id.next).performClick();
        // Calendar months count from 0, so month 2 is March. The date shows as "March 7 1995", is
        // stored as "1995-3-7" without padding, and comes back from the server as "1995-03-07".
        pickDate(activity, R.id.birthdate, new GregorianCalendar(1995, 2, 7));
        assertEquals("March 7 1995", text(activity, R.id.birthdate));
        activity.findViewById(R.id.next).performClick();

        activity.findViewById(R.id.country_content).performClick();
        list(activity, ChooseCountryDialog.class, R.id.rv_countries).getChildAt(0).performClick();
        Country country = AppController.countryList.get(0);
        assertEquals(country.getName(), text(activity, R.id.country_name));
        activity.findViewById(R.id.next).performClick();
        // Tapping next on the languages step with nothing chosen gives the
        // select_at_least_one_language alert.
        assertEquals(activity.getString(R.string.select_at_least_one_language), nextAlert(activity));

        activity.findViewById(R.id.languages).performClick();
        RecyclerView languages = list(activity, ChooseLanguagesDialog.class, R.id.rv_languages);
        // Rows 0 and 2 are chosen. The label lists their names one per line, and preferences store
        // their ids in list form such as "[a, b]".
        languages.getChildAt(0).performClick();
        languages.getChildAt(2).performClick();
        Screens.dialog(activity, ChooseLanguagesDialog.class).findViewById(R.id.okay).performClick();
        Language first = AppController.languageList.get(0), third = AppController.languageList.get(2);
        assertEquals(first.getName() + "\n" + third.getName(), text(activity, R.id.languages));

        // With complete_profile refused, the submit shows a ConnectionErrorDialog and the screen
        // stays open. Lifting the refusal and tapping next again submits.
        Phone.server().refuse(userId, "/complete_profile", true);
        activity.findViewById(R.id.next).performClick();
        Screens.waitFor(activity, ConnectionErrorDialog.class);
        assertFalse(activity.isFinishing());
        Phone.server().refuse(userId, "/complete_profile", false);
        activity.findViewById(R.id.next).performClick();
        Phone.waitUntil("the submit", activity::isFinishing);
        Screens.started(activity, UploadProfilePictureActivity.class);
        assertFalse(AppController.preferences.getBoolean("gender", true));
        assertEquals("1995-3-7", AppController.preferences.getString("birthdate", null));
        assertEquals(country.getId(), AppController.preferences.getInt("country_id", -1));
        assertEquals("[" + first.getId() + ", " + third.getId() + "]", AppController.preferences.getString("language_ids", null));

        // Logging in again reads the user back from the server to check that the submitted values
        // were saved.
        JsonObject user = Phone.login(email);
        assertFalse(user.get("gender").getAsBoolean());
        assertEquals("1995-03-07", user.get("birthdate").getAsString());
        assertEquals(country.getId(), user.get("country_id").getAsInt());
        assertEquals(2, user.get("language_ids").getAsJsonArray().size());
    }

    @Test
    public void eachStepChecksItsAnswerAndTheAgeMustBeFourteen() {
        CompleteProfileActivity activity = open("steps" + System.nanoTime() + "@mail.example");
        assertEquals(activity.getString(R.string.invalid_gender), nextAlert(activity));
        activity.findViewById(R.id.male_content).performClick();
        activity.findViewById(R.id.next).performClick();
        // The message view shows the current step's title, here birthdate after choosing male.
        assertEquals(activity.getString(R.string.birthdate), text(activity, R.id.message));
        assertEquals(activity.getString(R.string.invalid_birthdate), nextAlert(activity));

        // Today in UTC minus 14 years plus one day is one day short of age 14. The pick raises
        // age_alert, and the birthdate resets to its prompt.
        Calendar fourteen = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        fourteen.add(Calendar.YEAR, -14);
        fourteen.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(activity, R.id.birthdate, fourteen);
        assertEquals(activity.getString(R.string.age_alert), alert(activity));
        assertEquals(activity.getString(R.string.tap_to_select_birthdate), text(activity, R.id.birthdate));
        assertEquals(activity.getString(R.string.invalid_birthdate), nextAlert(activity));

        // Taking the extra day back gives exactly 14 years, which is accepted and leads to the
        // country step.
        fourteen.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(activity, R.id.birthdate, fourteen);
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.country), text(activity, R.id.message));
        assertEquals(activity.getString(R.string.select_your_country), nextAlert(activity));

        // Back walks the steps in reverse, from country to birthdate to gender, without finishing
        // the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.birthdate), text(activity, R.id.message));
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.select_your_gender), text(activity, R.id.message));
        assertFalse(activity.isFinishing());
    }
}
