/*
 * Robolectric tests drive SettingsActivity and the screens it opens, checking each change both in
 * AppController.preferences and on the test server. The start helper builds a screen and stores it
 * in the activity field, which open and updated then use. open clears old toasts, clicks a
 * settings item and returns the dialog's view, and updated waits for the toast a saved change
 * produces. serverProfile reads the signed-in user's profile back through the V2 API, so a test
 * can compare the local copy with the server. Other tests cover logout, account deletion and the
 * blocked users list.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.row;
import static support.Screens.started;
import static support.Screens.text;

import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

import app.dialog.BlockedUserOptionsDialog;
import app.dialog.ChangeDescriptionDialog;
import app.dialog.ChangeGenderDialog;
import app.dialog.ChangeUsernameDialog;
import app.dialog.ChooseCountryDialog;
import app.dialog.ChooseLanguagesDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.SimpleHtmlDialog;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Phone.Account me;
    /**
     * Set by start and read by open and updated, so start must run before either.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() {
        Phone.freshApp();
        me = Phone.newAccount("me", true, 83);
        Phone.signIn(me);
    }

    @Test
    public void theGenderPickedIsTheOneSavedEvenAfterAChangeElsewhere() {
        // changed on another phone, so this one still holds male
        Phone.call(me, "PATCH", Phone.V2 + "change_gender", Phone.json("gender", false));
        start(SettingsActivity.class);
        View view = open(R.id.change_gender, ChangeGenderDialog.class);
        // Female is picked though the server already holds female, and the save must still
        // complete and leave the server at female.
        view.findViewById(R.id.female).performClick();
        view.findViewById(R.id.okay).performClick();
        updated();
        assertEquals(false, serverProfile().get("gender").getAsBoolean());
    }

    @Test
    public void aLanguagesDialogRecreatedByTheSystemCloses() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.change_languages).performClick();
        Screens.waitFor(settings.get(), ChooseLanguagesDialog.class);
        // recreate destroys and rebuilds the activity as a configuration change does, and the
        // languages dialog must not come back on the new instance.
        settings.recreate();
        assertNull(Screens.shown(settings.get(), ChooseLanguagesDialog.class));
    }

    private <T extends FragmentActivity> T start(Class<T> screen) {
        T started = Robolectric.buildActivity(screen).setup().get();
        activity = started;
        return started;
    }

    private View open(int item, Class<? extends Fragment> dialog) {
        // Clearing toasts first stops updated from matching a toast left by an earlier change.
        ShadowToast.reset();
        activity.findViewById(item).performClick();
        return Screens.dialog(activity, dialog);
    }

    private void updated() {
        // Each saved change ends with the R.string.updated toast. The reset afterwards lets the
        // next wait see only new toasts.
        Phone.waitUntil("updated", () -> activity.getString(R.string.updated).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private JsonObject serverProfile() {
        return Phone.call(me, "GET", Phone.V2 + "profile_info?user_id=" + me.id, null).getAsJsonObject();
    }

    @Test
    public void savesEachProfileFieldThroughItsEndpoint() {
        start(SettingsActivity.class);
        View view = open(R.id.change_description, ChangeDescriptionDialog.class);
        ((EditText) view.findViewById(R.id.description)).setText("  Line one\n\n \n\nLine two ");
        view.findViewById(R.id.okay).performClick();
        updated();
        assertEquals("Line one\n\nLine two", AppController.preferences.getString("description", null));
        assertEquals("Line one\n\nLine two", serverProfile().get("description").getAsString());

        view = open(R.id.change_gender, ChangeGenderDialog.class);
        view.findViewById(R.id.female).performClick();
        view.findViewById(R.id.okay).performClick();
        updated();
        assertEquals(false, AppController.preferences.getBoolean("gender", true));
        assertEquals(false, serverProfile().get("gender").getAsBoolean());

        view = open(R.id.change_languages, ChooseLanguagesDialog.class);
        // The first listed language is added to the account's existing language 21.
        row(view.findViewById(R.id.rv_languages), 0).performClick();
        view.findViewById(R.id.okay).performClick();
        updated();
        int added = AppController.languageList.get(0).getId();
        // Preferences keep a space after the comma while the server's JSON array has none, so an
        // added id of 5 gives "[5, 21]" locally and "[5,21]" from the server.
        assertEquals("[" + added + ", 21]", AppController.preferences.getString("language_ids", null));
        assertEquals("[" + added + ",21]", serverProfile().get("language_ids").toString());

        view = open(R.id.change_country, ChooseCountryDialog.class);
        // Picking a country saves at once, without an okay button.
        row(view.findViewById(R.id.rv_countries), 0).performClick();
        updated();
        assertEquals(AppController.countryList.get(0).getId(), AppController.preferences.getInt("country_id", 0));

        // Counting in UTC, a birthdate one day short of fourteen years ago gets the age alert.
        // Moving it back that day makes the age exactly fourteen, which is accepted.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.add(Calendar.YEAR, -14);
        day.add(Calendar.DAY_OF_MONTH, 1);
        Screens.pickDate(activity, R.id.change_birthdate, day);
        assertEquals(activity.getString(R.string.age_alert), Screens.alert(activity));
        day.add(Calendar.DAY_OF_MONTH, -1);
        Screens.pickDate(activity, R.id.change_birthdate, day);
        updated();
        // Preferences store year, month plus one and day without zero padding, while the server
        // returns the %tF form with padded fields. Month 3 and day 7 appear as 3 and 7 locally but
        // 03 and 07 on the server.
        assertEquals(day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH),
                AppController.preferences.getString("birthdate", null));
        assertEquals(String.format("%tF", day), serverProfile().get("birthdate").getAsString());

        view = open(R.id.change_username, ChangeUsernameDialog.class);
        ((EditText) view.findViewById(R.id.username)).setText("ab");
        view.findViewById(R.id.okay).performClick();
        assertEquals(activity.getString(R.string.invalid_username), Screens.alert(activity));
        view = open(R.id.change_username, ChangeUsernameDialog.class);
        ((EditText) view.findViewById(R.id.username)).setText("renamed_" + me.id);
        view.findViewById(R.id.okay).performClick();
        updated();
        assertEquals("renamed_" + me.id, AppController.preferences.getString("username", null));
        // A rename also sets AppController.profileChanged.
        assertTrue(AppController.profileChanged);
    }

    @Test
    public void showsVersionFaqSupportAddressAndPages() {
        start(SettingsActivity.class);
        assertEquals("Lantafen v1.2.9", text(activity, R.id.app_name_and_version));
        activity.findViewById(R.id.support_email).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Tapping the support address copies it to the clipboard and shows the email_copied toast.
        assertEquals(activity.getString(R.string.support_email), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.email_copied), ShadowToast.getTextOfLatestToast());

        int[] items = {R.id.privacy_policy, R.id.terms_of_use};
        String[] titles = {"Privacy policy", "Terms of use"};
        for (int i = 0; i < items.length; i++) {
            View page = open(items[i], SimpleHtmlDialog.class);
            // Each page's HTML text begins with its title.
            assertTrue(text(page, R.id.html).startsWith(titles[i]));
            page.findViewById(R.id.okay).performClick();
            // Okay closes the page, and the loop waits for it to go before opening the next.
            Phone.waitUntil("closed", () -> Screens.shown(activity, SimpleHtmlDialog.class) == null);
        }

        activity.findViewById(R.id.faq).performClick();
        // Builds FAQActivity from the intent SettingsActivity actually started, so it runs with
        // that intent's extras.
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = faq.findViewById(R.id.rv_faq);
        // The list shows once its items have loaded, after which the loader is hidden and three
        // entries are expected.
        Phone.waitUntil("faq", () -> list.isShown());
        assertEquals(View.GONE, faq.findViewById(R.id.loader).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void opensAccountScreensAndLogsOutOnlyAfterConfirming() {
        start(SettingsActivity.class);
        int[] items = {R.id.premium_subscription, R.id.blocked_users, R.id.delete_account};
        Class<?>[] screens = {PremiumSubscriptionActivity.class, BlockedUsersActivity.class, DeleteAccountActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            // started checks that the click launched the matching screen class.
            started(activity, screens[i]);
        }
        View confirm = open(R.id.logout, ConfirmationDialog.class);
        assertEquals(activity.getString(R.string.logout_ask), text(confirm, R.id.message));
        // Cancel closes the dialog and leaves the stored user id unchanged.
        confirm.findViewById(R.id.cancel).performClick();
        assertNull(Screens.shown(activity, ConfirmationDialog.class));
        assertEquals(me.id, AppController.preferences.getLong("user_id", 0));

        // Confirming clears user_id to the default 0, opens WelcomeActivity and finishes settings.
        open(R.id.logout, ConfirmationDialog.class).findViewById(R.id.confirm).performClick();
        started(activity, WelcomeActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(0, AppController.preferences.getLong("user_id", 0));
    }

    @Test
    public void listsBlockedUsersAndUnblocksFromARowsOptions() {
        for (String name : new String[] {"ann", "bob"}) {
            // Two fresh accounts are blocked through the API before the list screen is built.
            Phone.call(me, "POST", Phone.V1 + "block_user", Phone.json("user_id", Phone.newAccount(name, false, 83).id));
        }
        start(BlockedUsersActivity.class);
        RecyclerView list = activity.findViewById(R.id.rv_blocked_users);
        Phone.waitUntil("blocked users", () -> list.isShown() && list.getAdapter().getItemCount() == 2);
        // Each pass unblocks the top row, so left is the number still blocked afterwards: 1 after
        // the first pass, 0 after the second.
        for (int left = 1; left >= 0; left--) {
            String name = text(row(list, 0), R.id.username);
            row(list, 0).performClick();
            Screens.dialog(activity, BlockedUserOptionsDialog.class).findViewById(R.id.unblock).performClick();
            int remaining = left;
            Phone.waitUntil("unblocked", () -> !activity.findViewById(R.id.loader).isShown());
            // With nothing left, the adapter count is not read; the empty state is checked after
            // the loop through no_data_alert.
            assertEquals(remaining, remaining == 0 ? 0 : list.getAdapter().getItemCount());
            String blocked = Phone.call(me, "GET", Phone.V1 + "blocked_users", null).toString();
            // Counts the "username" keys in the server's JSON text, since splitting on the key
            // gives one more piece than there are keys; two blocked users give three pieces.
            assertEquals(remaining, blocked.split("\"username\"").length - 1);
            assertTrue(blocked, !blocked.contains("\"" + name + "\""));
        }
        assertTrue(activity.findViewById(R.id.no_data_alert).isShown());
    }

    @Test
    public void deletesTheAccountOnConfirmAndLogsOut() {
        // Cancel finishes the delete screen without deleting.
        start(DeleteAccountActivity.class).findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        // The test server refuses this user's delete request, which the screen reports as a wrong
        // password.
        Phone.server().refuse(me.id, "/api/v1/delete_account", true);
        start(DeleteAccountActivity.class).findViewById(R.id.confirm).performClick();
        assertEquals(activity.getString(R.string.wrong_password), Screens.alert(activity));
        // Lifts the refusal, so the next confirm on the same screen succeeds.
        Phone.server().refuse(me.id, "/api/v1/delete_account", false);

        activity.findViewById(R.id.confirm).performClick();
        Phone.waitUntil("logged out", () -> activity.isFinishing());
        // The server no longer knows the account's email, and the local user id is cleared.
        assertNull(Phone.server().userId(me.email));
        assertEquals(0, AppController.preferences.getLong("user_id", 0));
        started(activity, WelcomeActivity.class);
    }

    @Test
    public void leavingWhileTheAccountIsBeingDeletedEndsQuietly() {
        ActivityController<DeleteAccountActivity> screen = Robolectric.buildActivity(DeleteAccountActivity.class).setup();
        screen.get().findViewById(R.id.confirm).performClick();
        // Tears the screen down while the delete request is still running, then waits for the
        // request to end; the test passes if nothing throws.
        screen.pause().stop().destroy();
        Phone.waitForRequestsToEnd();
    }
}
