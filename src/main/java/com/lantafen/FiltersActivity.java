/*
 * Edits the user-browsing filters kept in AppController.preferences: gender, country ids, age
 * range and the pp status switch. onCreate reads each stored value, reflects it in the views and
 * wires listeners. The listeners and dialog callbacks change only the fields, and nothing is
 * written until back is pressed, when saveFilters persists all four values and finishes. Country
 * and age editing open their choosers only for premium users; others get PremiumAdDialog instead,
 * and each time a non-premium user opens the screen the stored country and age filters are reset
 * to empty lists.
 */
package com.lantafen;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lantafen.app.AppController;

import java.util.ArrayList;
import java.util.Objects;

import app.browse.BrowseUsersFragment;
import app.dialog.ChooseAgeRangeDialog;
import app.dialog.ChooseCountriesDialog;
import app.dialog.PremiumAdDialog;
import model.Country;
import app.util.AppUtils;

public class FiltersActivity extends BaseActivity {

    private RadioButton maleButton;
    private RadioButton femaleButton;
    private RadioButton bothButton;

    /**
     * Replaced in onCreate by the parsed stored ids, then cleared and refilled in place; the same
     * instance is passed to the country dialog as its preselection.
     */
    private ArrayList<Integer> countryIds = new ArrayList<>();
    /**
     * Holds either nothing or exactly min then max; it is saved through toString, so a range of 18
     * to 30 is stored as "[18, 30]".
     */
    private ArrayList<Integer> ageRange;
    private TextView selectedCountriesView;
    private TextView selectedAgeView;
    private ImageView removeCountriesButton;
    private ImageView removeAgeButton;
    private boolean premium;

    private boolean ppStatus;
    private int gender; // 1 male, 2 female, 0 both

    @Override
    protected void onCreate(Bundle state) {

        super.onCreate(state);

        setContentView(R.layout.activity_filters);
        setupToolbar(R.string.filter_users);

        premium = AppController.preferences.getBoolean("premium", false);

        // This reset runs before the stored lists are read below, so a non-premium user always
        // starts with no country or age filter.
        if (!premium) {
            AppController.preferences.edit()
                    .putString("selected_countries_ids", "[]")
                    .putString("selected_age_range", "[]")
                    .apply();
        }

        maleButton = findViewById(R.id.male);
        femaleButton = findViewById(R.id.female);
        bothButton = findViewById(R.id.both);

        // Listeners go on before the initial check below, so the matching handler runs and clears
        // the other two buttons.
        maleButton.setOnCheckedChangeListener((compoundButton, isChecked) -> onMaleChecked(compoundButton, isChecked));
        femaleButton.setOnCheckedChangeListener((compoundButton, isChecked) -> onFemaleChecked(compoundButton, isChecked));
        bothButton.setOnCheckedChangeListener((compoundButton, isChecked) -> onBothChecked(compoundButton, isChecked));

        // With no saved filter, the default comes from the stored boolean "gender": true gives 2,
        // false or absent gives 1.
        gender = AppController.preferences.getInt("selected_gender", AppController.preferences.getBoolean("gender", false) ? 2 : 1);
        switch (gender) {
            case 0:
                bothButton.setChecked(true);
                break;
            case 1:
                maleButton.setChecked(true);
                break;
            case 2:
                femaleButton.setChecked(true);
                break;
        }

        countryIds = AppUtils.parseIntList(Objects.requireNonNull(AppController.preferences.getString("selected_countries_ids", "[]")));
        selectedCountriesView = findViewById(R.id.selected_countries);
        removeCountriesButton = findViewById(R.id.remove_selected_countries);

        selectedCountriesView.setOnClickListener(view -> onCountriesClick(view));

        // Each id is looked up in AppController.countryNames; for two ids the builder holds a
        // newline before each name, and trim drops the leading one so names appear one per line.
        if (countryIds.size() != 0) {
            StringBuilder builder = new StringBuilder();
            for (int countryId : countryIds) {
                builder.append("\n").append(AppController.countryNames.get(countryId));
            }
            selectedCountriesView.setText(builder.toString().trim());
            removeCountriesButton.setVisibility(View.VISIBLE);
        }

        removeCountriesButton.setOnClickListener(view -> clearCountries(view));

        selectedAgeView = findViewById(R.id.selected_age_range);
        removeAgeButton = findViewById(R.id.remove_selected_age_range);

        ageRange = AppUtils.parseIntList(Objects.requireNonNull(AppController.preferences.getString("selected_age_range", "[]")));
        // A non-empty stored range is read as min then max, so [18, 30] shows as "18 - 30".
        if (ageRange.size() != 0) {
            String t = ageRange.get(0) + " - " + ageRange.get(1);
            selectedAgeView.setText(t);
            removeAgeButton.setVisibility(View.VISIBLE);
        }

        selectedAgeView.setOnClickListener(view -> onAgeRangeClick(view));
        removeAgeButton.setOnClickListener(view -> clearAgeRange(view));

        SwitchCompat ppSwitch = findViewById(R.id.selected_pp_status);
        ppStatus = AppController.preferences.getBoolean("selected_pp_status", true);
        // ppStatus defaults to true when nothing is saved, and the switch is set before its
        // listener is attached, so loading does not call onPpStatusChanged.
        if (ppStatus) {
            ppSwitch.setChecked(true);
        }

        ppSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onPpStatusChanged(compoundButton, isChecked));
    }

    private void onPpStatusChanged(CompoundButton switchCompat, boolean isChecked) {
        ppStatus = isChecked;
    }

    @Override
    public void onBackPressed() {
        // Back is the only path that saves; saveFilters also calls finish.
        saveFilters();
        super.onBackPressed();
    }

    private void showAgeRangeDialog() {
        new ChooseAgeRangeDialog()
                .setListener((min, max) -> {
                    onAgeRangeSelected(min, max);
                })
                .showDialog(this);
    }

    private void showCountryDialog() {
        ChooseCountriesDialog dialog = new ChooseCountriesDialog();
        // The dialog gets the live countryIds list as its current selection.
        dialog.setSelectedIds(countryIds);
        dialog.setListener(selected -> {
            onCountriesSelected(selected);
        });

        dialog.showDialog(this);
    }

    private void onAgeRangeSelected(int min, int max) {
        String t = min + " - " + max;
        ageRange = new ArrayList<>();
        ageRange.add(min);
        ageRange.add(max);
        selectedAgeView.setText(t);
        removeAgeButton.setVisibility(View.VISIBLE);
    }

    private void onCountriesSelected(ArrayList<Country> selected) {

        // The list is refilled in place; an empty selection means any country and hides the remove
        // button.
        countryIds.clear();

        if (selected.size() == 0) {
            selectedCountriesView.setText(getString(R.string.any_country));
            removeCountriesButton.setVisibility(View.INVISIBLE);

        } else {
            StringBuilder builder = new StringBuilder();
            for (Country country : selected) {
                builder.append("\n");
                countryIds.add(country.getId());
                builder.append(country.getName());
            }

            selectedCountriesView.setText(builder.toString().trim());
            removeCountriesButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The three radio handlers keep one button checked. The unchecks they issue call back into the
     * other handlers with isChecked false, which return at once, so there is no loop.
     */
    private void onMaleChecked(CompoundButton compoundButton, boolean isChecked) {
        if (!isChecked) {
            return;
        }

        gender = 1;
        femaleButton.setChecked(false);
        bothButton.setChecked(false);
    }

    private void onFemaleChecked(CompoundButton compoundButton, boolean isChecked) {
        if (!isChecked) {
            return;
        }

        gender = 2;
        maleButton.setChecked(false);
        bothButton.setChecked(false);
    }

    private void onBothChecked(CompoundButton compoundButton, boolean isChecked) {
        if (!isChecked) {
            return;
        }

        gender = 0;
        maleButton.setChecked(false);
        femaleButton.setChecked(false);
    }

    /**
     * Non-premium users see PremiumAdDialog instead of the country chooser; onAgeRangeClick
     * follows the same rule.
     */
    private void onCountriesClick(View view) {
        if (premium) {
            showCountryDialog();
        } else {
            new PremiumAdDialog().withInitialPage(3).showIn(this);
        }
    }

    private void clearCountries(View view) {
        countryIds.clear();
        selectedCountriesView.setText(getString(R.string.any_country));
        removeCountriesButton.setVisibility(View.INVISIBLE);
    }

    private void onAgeRangeClick(View view) {
        if (premium) {
            showAgeRangeDialog();
        } else {
            new PremiumAdDialog().withInitialPage(3).showIn(this);
        }
    }

    private void clearAgeRange(View view) {
        // An empty list means no age filter and is saved as "[]".
        ageRange = new ArrayList<>();
        selectedAgeView.setText(R.string.any);
        removeAgeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the static flags SendPostActivity.settingsPending and BrowseUsersFragment.needsReload
     * to true, then stores every filter with apply, which updates the in-memory preferences at
     * once and writes to disk in the background. The lists are stored in toString form, which
     * onCreate reads back through parseIntList.
     */
    private void saveFilters() {
        SendPostActivity.settingsPending = true;
        BrowseUsersFragment.needsReload = true;
        AppController.preferences.edit()
                .putInt("selected_gender", gender)
                .putString("selected_countries_ids", countryIds.toString())
                .putString("selected_age_range", ageRange.toString())
                .putBoolean("selected_pp_status", ppStatus)
                .apply();

        finish();

    }

}
