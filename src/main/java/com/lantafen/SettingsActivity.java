/*
 * Lets the signed-in user edit profile fields and reach account and info pages. Each editable
 * field opens a dialog. Its listener compares the chosen value with the copy cached in
 * AppController.preferences and returns if nothing changed. Otherwise an update method shows the
 * shared loading dialog and enqueues a Retrofit call. On HTTP 200 the callback writes the new
 * value back to preferences and sets AppController.profileChanged. A 401 goes to
 * handleUnauthorized, and other codes or failures show a connection-error dialog. Pending update
 * calls are kept in fields so onDestroy can cancel them.
 */
package com.lantafen;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import api.ApiServices;

import app.dialog.ChangeDescriptionDialog;
import app.dialog.ChangeGenderDialog;
import app.dialog.ChangeUsernameDialog;
import app.dialog.ChooseCountryDialog;
import app.dialog.ChooseLanguagesDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.LoadingDialog;
import app.dialog.SimpleHtmlDialog;
import app.util.AppUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import model.Country;
import model.Language;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import helpers.UsernameValidator;

public class SettingsActivity extends BaseActivity {
    /**
     * One loading dialog instance serves every request on this screen. Each request shows it
     * before enqueueing, and the update callbacks dismiss it on every outcome other than 401 and a
     * cancelled call.
     */
    private final LoadingDialog progressDialog = LoadingDialog.newInstance();
    /**
     * Each in-flight profile update is held in its field until the activity is destroyed. A new
     * request of the same kind overwrites the field, so onDestroy cancels only the latest call of
     * each kind.
     */
    private Call<ResponseBody> usernameCall;
    private Call<ResponseBody> countryCall;
    private Call<ResponseBody> birthdateCall;
    private Call<ResponseBody> languagesCall;
    private Call<ResponseBody> genderCall;
    private Call<ResponseBody> descriptionCall;
    /**
     * Selected language ids as last saved in preferences. The field is seeded in onCreate, handed
     * to the languages dialog for preselection, compared against in onLanguagesChanged and
     * reloaded after a successful update.
     */
    private ArrayList<Integer> languageIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setupToolbar(R.string.settings);

        findViewById(R.id.premium_subscription).setOnClickListener(this::openPremiumSubscription);

        // With the premium flag set, the same entry still opens the subscription screen, but its
        // label reads as managing the subscription rather than upgrading.
        if (AppController.preferences.getBoolean("premium", false))
            ((TextView) findViewById(R.id.upgrade_to_premium)).setText(R.string.manage_subscription);


        findViewById(R.id.change_description).setOnClickListener(this::showDescriptionDialog);
        findViewById(R.id.change_gender).setOnClickListener(this::showGenderDialog);

        // The stored value defaults to "[]" when absent. updateLanguages writes it with
        // ArrayList.toString, for example "[3, 7]".
        languageIds = AppUtils.parseIntList(Objects.requireNonNull(AppController.preferences.getString("language_ids", "[]")));
        findViewById(R.id.change_languages).setOnClickListener(this::showLanguagesDialog);

        findViewById(R.id.change_country).setOnClickListener(this::showCountryDialog);

        // The picker is built once and reused on every click, so the anonymous listener's
        // remembered date lives as long as the activity. The trailing arguments preset the year,
        // the zero-based month index and the day.
        DatePickerDialog birthdateDialog = new DatePickerDialog(this, R.style.AppTheme_DatePicker, new DatePickerDialog.OnDateSetListener() {

            // The last date passed to onDateSet. All three start at 0, so the first pick always
            // gets past the repeat check below.
            private int selectedYear, selectedMonth, selectedDay;

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // A date equal to the previous one is dropped. The date is remembered before the
                // age check, so picking the same too-young date again returns without a second
                // alert.
                if (selectedYear == year && selectedMonth == month && selectedDay == dayOfMonth) return;
                selectedYear = year;
                selectedMonth = month;
                selectedDay = dayOfMonth;

                // Age is judged from the current UTC year, month and day fields one at a time. A
                // year difference above 14 passes and one below 14 fails. Exactly 14 falls through
                // to the month and then to the day.
                Date now = Calendar.getInstance().getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                int age = Integer.parseInt(dateFormat.format(now)) - year;
                if (age < 14) {
                    showAgeAlert();
                    return;
                } else if (age == 14) {
                    // DatePicker months are zero-based, hence month + 1. With a year difference of
                    // 14, a current month of 5 and a picked index of 5 (month 6) give 5 - 6 = -1
                    // and the alert. A picked index of 4 gives 0 and moves on to the day
                    // comparison.
                    dateFormat.applyPattern("MM");
                    age = Integer.parseInt(dateFormat.format(now)) - (month + 1);
                    if (age < 0) {
                        showAgeAlert();
                        return;
                    } else if (age == 0) {
                        dateFormat.applyPattern("dd");
                        // With the month matching, today being day 10 and a picked day of 12 give
                        // -2 and the alert. A picked day of 10 or earlier is accepted.
                        age = Integer.parseInt(dateFormat.format(now)) - dayOfMonth;
                        if (age < 0) {
                            showAgeAlert();
                            return;
                        }
                    }
                }

                // Month and day are not zero-padded, so month index 2 and day 5 give "<year>-3-5".
                // The comparison with the stored birthdate is an exact string match and skips the
                // request when nothing changed.
                String birthdate = year + "-" + (month + 1) + "-" + dayOfMonth;
                if (birthdate.equals(AppController.preferences.getString("birthdate", null))) return;
                updateBirthdate(birthdate);
            }

            void showAgeAlert() {
                showMessageById(R.string.age_alert);
            }

        }, 2000, 0, 1);

        findViewById(R.id.change_birthdate).setOnClickListener(v -> showBirthdatePicker(birthdateDialog, v));

        findViewById(R.id.change_username).setOnClickListener(this::showUsernameDialog);

        // Shows the app name with the installed versionName. A lookup failure is only printed and
        // leaves the label as laid out.
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String nameAndVersion = getString(R.string.app_name) + " v" + packageInfo.versionName;
            ((TextView) findViewById(R.id.app_name_and_version)).setText(nameAndVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.faq).setOnClickListener(this::openFaq);
        findViewById(R.id.support_email).setOnClickListener(this::copySupportEmail);

        findViewById(R.id.privacy_policy).setOnClickListener(this::openPrivacyPolicy);
        findViewById(R.id.terms_of_use).setOnClickListener(this::openTermsOfUse);

        findViewById(R.id.blocked_users).setOnClickListener(this::openBlockedUsers);
        findViewById(R.id.delete_account).setOnClickListener(this::openDeleteAccount);
        findViewById(R.id.logout).setOnClickListener(this::showLogoutDialog);
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes Retrofit report the call through onFailure with isCanceled() true. Each
        // update callback returns early there, so a cancelled request shows no error dialog.
        if (usernameCall != null) usernameCall.cancel();
        if (countryCall != null) countryCall.cancel();
        if (birthdateCall != null) birthdateCall.cancel();
        if (languagesCall != null) languagesCall.cancel();
        if (genderCall != null) genderCall.cancel();
        if (descriptionCall != null) descriptionCall.cancel();
        super.onDestroy();
    }

    /**
     * The view argument is unused. It lets the method fit the click-listener lambda in onCreate.
     */
    private static void showBirthdatePicker(DatePickerDialog dialog, View v) {
        dialog.show();
    }

    private void showUsernameDialog(View v) {
        ChangeUsernameDialog dialog = new ChangeUsernameDialog();
        // Prefills the dialog with the cached username, or an empty string when none is stored.
        dialog.setUsername(AppController.preferences.getString("username", ""));
        dialog.setListener(this::onUsernameChanged);
        dialog.showDialog(this);
    }

    /**
     * An unchanged name is dropped before validation, so re-submitting the current name never
     * triggers the invalid-name message. With no stored username the null default never matches,
     * and the name goes on to UsernameValidator.
     */
    private void onUsernameChanged(String newUsername) {
        if (newUsername.equals(AppController.preferences.getString("username", null)))
            return;
        if (UsernameValidator.isValid(newUsername))
            updateUsername(newUsername);
        else
            showMessageById(R.string.invalid_username);
    }

    /**
     * Sends {"username": ...}. The server's 403 means the name is taken and gets its own message,
     * while 200 updates the cache.
     */
    private void updateUsername(String username) {
        progressDialog.showDialog(this);
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        usernameCall = ApiServices.getProfileApi().updateUsername(payload);
        usernameCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Preferences are written only after the server confirms, so a rejected or failed
                // request leaves the cached profile as it was.
                if (response.code() == 200) {
                    AppController.preferences.edit().putString("username", username).apply();
                    // The allowing-state-loss variant is used because the response can arrive
                    // after the activity has saved its state.
                    progressDialog.dismissAllowingStateLoss();
                    AppController.profileChanged = true;
                    showToastResource(R.string.updated);
                } else if (response.code() == 403) {
                    progressDialog.dismissAllowingStateLoss();
                    showMessageById(R.string.taken_username);
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    progressDialog.dismissAllowingStateLoss();
                    AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Calls cancelled in onDestroy end here, and returning keeps them from touching
                // the UI of a finished activity.
                if (call.isCanceled()) return;
                progressDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    /**
     * Same flow as updateUsername, sending {"country_id": id}, but with no taken-value case. Any
     * code other than 200 and 401 shows the connection-error dialog.
     */
    private void updateCountry(int newCountryId) {
        progressDialog.showDialog(this);
        JsonObject payload = new JsonObject();
        payload.addProperty("country_id", newCountryId);
        countryCall = ApiServices.getProfileApi().updateCountry(payload);
        countryCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    AppController.preferences.edit().putInt("country_id", newCountryId).apply();
                    progressDialog.dismissAllowingStateLoss();
                    AppController.profileChanged = true;
                    showToastResource(R.string.updated);
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    progressDialog.dismissAllowingStateLoss();
                    AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) return;
                progressDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    /**
     * Sends the unpadded birthdate string built by the picker listener and caches that same string
     * on success. The listener's equality check later reads it back.
     */
    private void updateBirthdate(String newBirthdate) {
        progressDialog.showDialog(this);
        JsonObject payload = new JsonObject();
        payload.addProperty("birthdate", newBirthdate);
        birthdateCall = ApiServices.getProfileApi().updateBirthdate(payload);
        birthdateCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    AppController.preferences.edit().putString("birthdate", newBirthdate).apply();
                    progressDialog.dismissAllowingStateLoss();
                    AppController.profileChanged = true;
                    showToastResource(R.string.updated);
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    progressDialog.dismissAllowingStateLoss();
                    AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) return;
                progressDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    private void showCountryDialog(View v) {
        new ChooseCountryDialog()
                .setListener(this::onCountryChanged)
                .showDialog(this);
    }

    private void onCountryChanged(Country newCountry) {
        // With no stored country the default 0 is compared, so choosing any country with a
        // non-zero id triggers an update.
        if (newCountry.getId() == AppController.preferences.getInt("country_id", 0)) return;
        updateCountry(newCountry.getId());
    }

    private void showLanguagesDialog(View v) {
        ChooseLanguagesDialog languagesDialog = new ChooseLanguagesDialog();
        languagesDialog.setSelectedIds(languageIds);
        languagesDialog.setListener(this::onLanguagesChanged);
        languagesDialog.showDialog(this);
    }

    /**
     * Collects the ids of languages flagged as selected, in the order the dialog returned them.
     * The check compares toString output, so it is order-sensitive: [3, 7] against a stored [7, 3]
     * counts as a change and is sent. An empty selection yields "[]" and is sent unless the cache
     * is also empty.
     */
    private void onLanguagesChanged(ArrayList<Language> languages) {
        ArrayList<Integer> languageIds = new ArrayList<>();
        for (Language language : languages) {
            if (language.isSelected())
                languageIds.add(language.getId());
        }
        if (languageIds.toString().equals(this.languageIds.toString()))
            return;
        updateLanguages(languageIds);
    }

    private void updateLanguages(ArrayList<Integer> ids) {
        progressDialog.showDialog(this);
        Map<String, List<Integer>> payload = new HashMap<>();
        // The ids travel as a list under "languages", unlike the other updates, which build a
        // JsonObject.
        payload.put("languages", ids);
        languagesCall = ApiServices.getProfileApi().updateLanguages(payload);
        languagesCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    AppController.preferences.edit().putString("language_ids", ids.toString()).apply();
                    // Parsing the just-written string back into the field keeps the field and
                    // preferences in step for the next dialog and comparison.
                    languageIds = AppUtils.parseIntList(Objects.requireNonNull(AppController.preferences.getString("language_ids", "[]")));
                    progressDialog.dismissAllowingStateLoss();
                    AppController.profileChanged = true;
                    showToastResource(R.string.updated);
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    progressDialog.dismissAllowingStateLoss();
                    AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) return;
                progressDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    private void showGenderDialog(View v) {
        ChangeGenderDialog genderDialog = new ChangeGenderDialog();
        // The stored flag defaults to true when absent, so an unset gender is shown as male and
        // confirming male sends nothing.
        genderDialog.setMale(AppController.preferences.getBoolean("gender", true));
        genderDialog.setListener(this::onGenderChanged);
        genderDialog.showIn(this);
    }

    private void onGenderChanged(boolean isMale) {
        if (isMale == AppController.preferences.getBoolean("gender", true))
            return;
        updateGender(isMale);
    }

    private void updateGender(boolean isMale) {
        progressDialog.showDialog(this);
        JsonObject payload = new JsonObject();
        // The gender goes out as a JSON boolean, true for male, matching how it is cached.
        payload.addProperty("gender", isMale);
        genderCall = ApiServices.getProfileApi().updateGender(payload);
        genderCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    AppController.preferences.edit().putBoolean("gender", isMale).apply();
                    progressDialog.dismissAllowingStateLoss();
                    AppController.profileChanged = true;
                    showToastResource(R.string.updated);
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    progressDialog.dismissAllowingStateLoss();
                    AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) return;
                progressDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    private void showDescriptionDialog(View v) {
        ChangeDescriptionDialog descriptionDialog = new ChangeDescriptionDialog();
        // Passes null when no description is stored. onDescriptionChanged instead compares against
        // "", so an absent and an empty description count as equal.
        descriptionDialog.setDescription(AppController.preferences.getString("description", null));
        descriptionDialog.setListener(this::onDescriptionChanged);
        descriptionDialog.showIn(this);
    }

    private void onDescriptionChanged(String newDescription) {
        if (newDescription.equals(AppController.preferences.getString("description", "")))
            return;
        updateDescription(newDescription);
    }

    private void updateDescription(String newDescription) {
        progressDialog.showDialog(this);
        // An empty description is sent as JSON null, because Gson's addProperty stores a null
        // String as JsonNull. It is also cached as null, which SharedPreferences treats as
        // removing the key. Later reads then fall back to the defaults above.
        if (newDescription.equals(""))
            newDescription = null;
        JsonObject payload = new JsonObject();
        payload.addProperty("description", newDescription);
        // The callback needs an effectively final copy because newDescription may have been
        // reassigned above.
        String finalNewDescription = newDescription;
        descriptionCall = ApiServices.getProfileApi().updateDescription(payload);
        descriptionCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    AppController.preferences.edit().putString("description", finalNewDescription).apply();
                    progressDialog.dismissAllowingStateLoss();
                    AppController.profileChanged = true;
                    showToastResource(R.string.updated);
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    progressDialog.dismissAllowingStateLoss();
                    AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) return;
                progressDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(SettingsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    private void openPremiumSubscription(View v) {
        startActivity(new Intent(this, PremiumSubscriptionActivity.class));
    }

    private void openFaq(View v) {
        startActivity(new Intent(this, FAQActivity.class));
    }

    private void copySupportEmail(View v) {
        // getSystemService may return null, in which case nothing is copied and no toast appears.
        // The clip's label and text are both the support email string.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(
                    getString(R.string.support_email), getString(R.string.support_email));
            clipboard.setPrimaryClip(clip);
            showToastResource(R.string.email_copied);
        }
    }

    /**
     * Routes through showPrivacyPolicy, which fetches the text over the network before showing it.
     */
    private void openPrivacyPolicy(View v) {
        showPrivacyPolicy();
    }

    private void openTermsOfUse(View v) {
        showTermsOfUse();
    }

    private void openBlockedUsers(View v) {
        startActivity(new Intent(this, BlockedUsersActivity.class));
    }

    private void openDeleteAccount(View v) {
        startActivity(new Intent(this, DeleteAccountActivity.class));
    }

    private void showLogoutDialog(View v) {
        // logout runs only after the user confirms in the dialog.
        new ConfirmationDialog()
                .withMessage(getString(R.string.logout_ask))
                .withConfirmListener(this::logout)
                .showIn(this);
    }

    /**
     * Fetches the terms as HTML and shows them in a SimpleHtmlDialog. Unlike the profile updates,
     * errors appear as toasts rather than dialogs. Every non-200 code, 401 included, shows the
     * unexpected-error toast.
     */
    private void showTermsOfUse() {
        progressDialog.showDialog(this);
        ApiServices.getInfoApi().getTermsOfUse().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    ResponseBody responseBody = response.body();
                    // The loading dialog is dismissed before the body is read, so it is gone
                    // whether or not the read succeeds.
                    progressDialog.dismissAllowingStateLoss();
                    // If the body cannot be read, the connection-error toast is shown. The loading
                    // dialog has already been dismissed.
                    try {
                        new SimpleHtmlDialog()
                                .withHtml(responseBody.string())
                                .showIn(SettingsActivity.this);
                    } catch (IOException e) {
                        showToastResource(R.string.connection_error);
                    }
                } else {
                    progressDialog.dismissAllowingStateLoss();
                    showToastResource(R.string.unexpected_error);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismissAllowingStateLoss();
                // A transport failure gets the connection-error toast, while a reachable server
                // with a non-200 reply gets the unexpected-error toast above.
                showToastResource(R.string.connection_error);
            }
        });
    }

    /**
     * Same flow as showTermsOfUse, for the privacy policy text.
     */
    private void showPrivacyPolicy() {
        progressDialog.showDialog(this);
        ApiServices.getInfoApi().getPrivacyPolicy().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    ResponseBody responseBody = response.body();
                    progressDialog.dismissAllowingStateLoss();
                    try {
                        new SimpleHtmlDialog()
                                .withHtml(responseBody.string())
                                .showIn(SettingsActivity.this);
                    } catch (IOException e) {
                        // A body that cannot be read falls back to the connection-error toast, as
                        // in showTermsOfUse.
                        showToastResource(R.string.connection_error);
                    }
                } else {
                    progressDialog.dismissAllowingStateLoss();
                    showToastResource(R.string.unexpected_error);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismissAllowingStateLoss();
                showToastResource(R.string.connection_error);
            }
        });
    }
}
