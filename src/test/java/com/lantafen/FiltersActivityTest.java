/*
 * Tests the filters screen under Robolectric: gender, country and age choices, the
 * selected_pp_status switch, and how they are written to AppController.preferences when the screen
 * is left with back. A premium account can choose countries and ages, and MainActivity's home list
 * reloads with them. Without premium, those two choices open PremiumAdDialog and their stored
 * values are emptied. Each test starts from a fresh app with a newly created, signed-in account.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Screens.text;
import static support.Screens.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

import app.dialog.ChooseAgeRangeDialog;
import app.dialog.ChooseCountriesDialog;
import app.dialog.PremiumAdDialog;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class FiltersActivityTest {

    private Phone.Account me;

    @Before
    public void signIn() {
        Phone.freshApp();
        me = Phone.newAccount("filterer", true, 83);
        Phone.signIn(me);
        // Stores the current time as the last premium check before any screen opens.
        AppController.preferences.edit().putLong("last_premium_check_timestamp", System.currentTimeMillis()).apply();
    }

    @Test
    public void premiumFiltersAreSavedOnBackAndTheHomeListReloads() {
        Phone.Account man = Phone.newAccount("niueman", true, 163);
        Phone.Account woman = Phone.newAccount("niuewoman", false, 163);
        // Premium is set on the server and in the local preferences alike.
        Phone.server().setPremium(me.id, true);
        AppController.preferences.edit().putBoolean("premium", true).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // The loader hiding marks the first home list as loaded.
        Phone.waitUntil("the home list", () -> main.get().findViewById(R.id.loader).getVisibility() == View.GONE);

        main.get().findViewById(R.id.filters).performClick();
        Intent intent = Screens.started(main.get(), FiltersActivity.class);
        // Main is paused as if the filters screen covered it, so resuming it later is what brings
        // the reload checked at the end.
        main.pause();
        FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, intent).setup().get();
        // Female is the starting choice here; picking both must clear it.
        assertTrue(((RadioButton) filters.findViewById(R.id.female)).isChecked());
        filters.findViewById(R.id.both).performClick();
        assertFalse(((RadioButton) filters.findViewById(R.id.female)).isChecked());

        filters.findViewById(R.id.selected_countries).performClick();
        ChooseCountriesDialog countries = waitFor(filters, ChooseCountriesDialog.class);
        RecyclerView rows = countries.requireView().findViewById(R.id.rv_countries);
        // Picks two countries by id through their row positions in the dialog.
        pickCountry(rows, 163);
        pickCountry(rows, 164);
        countries.requireView().findViewById(R.id.okay).performClick();
        assertEquals("Niue\nNorfolk Island", text(filters, R.id.selected_countries));

        filters.findViewById(R.id.selected_age_range).performClick();
        ChooseAgeRangeDialog ages = waitFor(filters, ChooseAgeRangeDialog.class);
        ((Spinner) ages.requireView().findViewById(R.id.age_start)).setSelection(2);
        ((Spinner) ages.requireView().findViewById(R.id.age_end)).setSelection(10);
        // Confirming with spinner positions 2 and 10 selected gives the label 20 - 29.
        ages.requireView().findViewById(R.id.okay).performClick();
        assertEquals("20 - 29", text(filters, R.id.selected_age_range));

        ((SwitchCompat) filters.findViewById(R.id.selected_pp_status)).setChecked(false);
        // Back saves the choices as bracketed lists of country ids and ages, and finishes the
        // screen.
        filters.onBackPressed();
        assertTrue(filters.isFinishing());
        assertEquals("[163, 164]", AppController.preferences.getString("selected_countries_ids", null));
        assertEquals("[20, 29]", AppController.preferences.getString("selected_age_range", null));

        main.resume();
        Phone.waitUntil("the reloaded list", () -> main.get().findViewById(R.id.loader).getVisibility() == View.GONE);
        RecyclerView grid = main.get().findViewById(R.id.rv_available_users);
        // With both genders and only the two chosen countries, just the two accounts made in this
        // test remain.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(Set.of(man.username, woman.username), Screens.usernames(grid));
    }

    @Test
    public void withoutPremiumCountriesAndAgesOfferPremiumAndAreCleared() {
        // Preloads countries, ages and a gender value as if a previous session had saved them.
        AppController.preferences.edit().putString("selected_countries_ids", "[163]")
                .putString("selected_age_range", "[20, 29]").putInt("selected_gender", 2).apply();
        FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, new Intent()).setup().get();
        // Opening the screen without premium empties the stored countries at once, before anything
        // is tapped.
        assertEquals("[]", AppController.preferences.getString("selected_countries_ids", null));

        filters.findViewById(R.id.selected_countries).performClick();
        PremiumAdDialog ad = waitFor(filters, PremiumAdDialog.class);
        // The premium ad opens at page 3 of its pager.
        assertEquals(3, ((ViewPager2) ad.requireView().findViewById(R.id.vp_premium_ad)).getCurrentItem());
        ad.dismiss();
        filters.findViewById(R.id.selected_age_range).performClick();
        waitFor(filters, PremiumAdDialog.class);

        filters.findViewById(R.id.male).performClick();
        // Back stores male as 1 and empties the age range as well.
        filters.onBackPressed();
        assertEquals(1, AppController.preferences.getInt("selected_gender", -1));
        assertEquals("[]", AppController.preferences.getString("selected_age_range", null));
        FiltersActivity again = Robolectric.buildActivity(FiltersActivity.class, new Intent()).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.male)).isChecked());
        // The selected_pp_status switch, untouched here, comes back checked.
        assertTrue(((SwitchCompat) again.findViewById(R.id.selected_pp_status)).isChecked());
    }

    @Test
    public void aCountriesDialogRecreatedByTheSystemClosesAndOpensAgain() {
        AppController.preferences.edit().putBoolean("premium", true).apply();
        ActivityController<FiltersActivity> filters = Robolectric.buildActivity(FiltersActivity.class, new Intent()).setup();
        filters.get().findViewById(R.id.selected_countries).performClick();
        waitFor(filters.get(), ChooseCountriesDialog.class);
        // After the system recreates the activity the countries dialog is not restored; tapping
        // again opens a new one, which closes on okay.
        filters.recreate();
        assertNull(Screens.shown(filters.get(), ChooseCountriesDialog.class));
        filters.get().findViewById(R.id.selected_countries).performClick();
        waitFor(filters.get(), ChooseCountriesDialog.class).requireView().findViewById(R.id.okay).performClick();
        assertNull(Screens.shown(filters.get(), ChooseCountriesDialog.class));
    }

    /**
     * Clicks the bound row at every index whose country has this id, and clicks nothing if the id
     * is not in AppController.countryList. It relies on the dialog's rows following countryList
     * order.
     */
    private static void pickCountry(RecyclerView rows, int countryId) {
        for (int i = 0; i < AppController.countryList.size(); i++) {
            if (AppController.countryList.get(i).getId() == countryId) Screens.bound(rows, i).performClick();
        }
    }
}
