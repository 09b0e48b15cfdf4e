package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.dialog.ChooseCountryDialog;
import app.dialog.ChooseLanguagesDialog;
import app.dialog.SimpleAlertDialog;
import model.Country;
import model.Language;
import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class CompleteProfileActivityTest {

    private long userId;

    /** Logs in by e-mail code through the server's endpoints, as the login screen does. */
    private static JsonObject login(String email) {
        Phone.server();
        JsonObject send = new JsonObject();
        send.addProperty("email", email);
        send.addProperty("hcaptchaToken", "test");
        Phone.call(null, "POST", "https://apiv2.chat.example/login_with_email_and_token", send);
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", Phone.server().securityCode(email));
        return Phone.call(null, "POST", "https://apiv2.chat.example/login_with_security_code", login).getAsJsonObject();
    }

    /** A new user, whose profile is not complete, stored as the login screen stores it. */
    private CompleteProfileActivity open(String email) {
        JsonObject user = login(email);
        userId = user.get("id").getAsLong();
        AppController.preferences.edit().putLong("user_id", userId).putString("auth_token", user.get("auth_token").getAsString())
                .putString("email", email).putString("username", user.get("username").getAsString()).apply();
        return Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
    }

    private static String text(CompleteProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the action and returns the message of the alert it shows, then closes the alert. */
    private static String alertAfter(CompleteProfileActivity activity, Runnable action) {
        action.run();
        Phone.waitUntil("an alert", () -> activity.getSupportFragmentManager().findFragmentByTag("SimpleAlertDialog") != null);
        SimpleAlertDialog alert = (SimpleAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("SimpleAlertDialog");
        String message = ((TextView) alert.requireView().findViewById(R.id.message)).getText().toString();
        alert.requireView().findViewById(R.id.okay).performClick();
        Phone.waitUntil("the alert to close", () -> activity.getSupportFragmentManager().findFragmentByTag("SimpleAlertDialog") == null);
        return message;
    }

    private static String nextAlert(CompleteProfileActivity activity) {
        return alertAfter(activity, () -> activity.findViewById(R.id.next).performClick());
    }

    private static void pickDate(CompleteProfileActivity activity, Calendar date) {
        activity.findViewById(R.id.birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitUntil("the date", () -> true);
    }

    private static <T extends DialogFragment> RecyclerView list(CompleteProfileActivity activity, Class<T> type, int id) {
        Phone.waitUntil(type.getSimpleName(), () -> activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()) != null);
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()).requireView().findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void fourStepsSubmitTheProfileAndOpenThePictureScreen() {
        String email = "fresh" + System.nanoTime() + "@mail.example";
        CompleteProfileActivity activity = open(email);
        activity.findViewById(R.id.female_content).performClick();
        activity.findViewById(R.id.next).performClick();
        pickDate(activity, new GregorianCalendar(1995, 2, 7));
        assertEquals("March 7 1995", text(activity, R.id.birthdate));
        activity.findViewById(R.id.next).performClick();

        activity.findViewById(R.id.country_content).performClick();
        list(activity, ChooseCountryDialog.class, R.id.rv_countries).getChildAt(0).performClick();
        Country country = AppController.countryList.get(0);
        assertEquals(country.getName(), text(activity, R.id.country_name));
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.select_at_least_one_language), nextAlert(activity));

        activity.findViewById(R.id.languages).performClick();
        RecyclerView languages = list(activity, ChooseLanguagesDialog.class, R.id.rv_languages);
        languages.getChildAt(0).performClick();
        languages.getChildAt(2).performClick();
        activity.getSupportFragmentManager().findFragmentByTag("ChooseLanguagesDialog").requireView().findViewById(R.id.okay).performClick();
        Language first = AppController.countryEntries.get(0), third = AppController.countryEntries.get(2);
        assertEquals(first.getName() + "\n" + third.getName(), text(activity, R.id.languages));

        Phone.server().refuse(userId, "/complete_profile", true);
        activity.findViewById(R.id.next).performClick();
        Phone.waitUntil("the error", () -> activity.getSupportFragmentManager().findFragmentByTag("ConnectionErrorDialog") != null);
        assertFalse(activity.isFinishing());
        Phone.server().refuse(userId, "/complete_profile", false);
        activity.findViewById(R.id.next).performClick();
        Phone.waitUntil("the submit", activity::isFinishing);
        assertEquals(UploadProfilePictureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppController.preferences.getBoolean("gender", true));
        assertEquals("1995-3-7", AppController.preferences.getString("birthdate", null));
        assertEquals(country.getId(), AppController.preferences.getInt("country_id", -1));
        assertEquals("[" + first.getId() + ", " + third.getId() + "]", AppController.preferences.getString("language_ids", null));

        JsonObject user = login(email);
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
        assertEquals(activity.getString(R.string.birthdate), text(activity, R.id.message));
        assertEquals(activity.getString(R.string.invalid_birthdate), nextAlert(activity));

        Calendar fourteen = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        fourteen.add(Calendar.YEAR, -14);
        fourteen.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(activity.getString(R.string.age_alert), alertAfter(activity, () -> pickDate(activity, fourteen)));
        assertEquals(activity.getString(R.string.tap_to_select_birthdate), text(activity, R.id.birthdate));
        assertEquals(activity.getString(R.string.invalid_birthdate), nextAlert(activity));

        fourteen.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(activity, fourteen);
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.country), text(activity, R.id.message));
        assertEquals(activity.getString(R.string.select_your_country), nextAlert(activity));

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.birthdate), text(activity, R.id.message));
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.select_your_gender), text(activity, R.id.message));
        assertFalse(activity.isFinishing());
    }
}
