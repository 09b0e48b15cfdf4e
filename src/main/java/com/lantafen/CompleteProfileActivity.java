package com.lantafen;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.lantafen.app.AppController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import api.ApiServices;

import app.dialog.ChooseCountryDialog;
import app.dialog.ChooseLanguagesDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.LoadingDialog;

import app.util.AppUtils;

import okhttp3.ResponseBody;

import model.Country;
import model.Language;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Four-step profile form: gender, birthdate, country, languages. One view group is visible per
 * step, and the answers are submitted together on the last step.
 */
public class CompleteProfileActivity extends BaseActivity {

    private TextView languagesView;
    private TextView countryNameView;
    private TextView birthdateView;
    private TextView messageView;

    private ImageView countryFlagView;

    private LinearLayout genderContent;
    private LinearLayout countryContent;

    /**
     * Null until a date passes the age check. It is stored as year-month-day without zero padding,
     * for example month 3, day 7 gives "...-3-7".
     */
    private String birthdate;

    private final ArrayList<Integer> selectedLanguageIds = new ArrayList<>();
    /**
     * 0 means no country has been picked; step 2 will not advance while it is 0.
     */
    private int countryId = 0;

    private final LoadingDialog loadingDialog = LoadingDialog.newInstance();

    /**
     * Null means no gender has been chosen yet; step 0 will not advance while it is null.
     */
    private Boolean isMale = null;

    /**
     * Cleared while the profile request runs, so back on the first step does not close the app.
     */
    private boolean canExit = true;

    private LinearLayout maleContent;
    private LinearLayout femaleContent;

    /**
     * Zero-based index into the steps listed below: 0 gender, 1 birthdate, 2 country, 3 languages.
     */
    private int currentStep = 0;
    // step 1 gender
    // step 2 birthdate
    // step 3 country
    // step 4 languages

    private ProgressBar progressBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complete_profile);

        setupToolbar(R.string.complete_profile);

        // get views
        progressBarView = findViewById(R.id.progress_bar);
        messageView = findViewById(R.id.message);

        genderContent = findViewById(R.id.gender_content);

        birthdateView = findViewById(R.id.birthdate);

        countryContent = findViewById(R.id.country_content);

        countryFlagView = findViewById(R.id.country_flag);
        countryNameView = findViewById(R.id.country_name);

        languagesView = findViewById(R.id.languages);

        maleContent = findViewById(R.id.male_content);
        femaleContent = findViewById(R.id.female_content);

        ImageView maleIcon = findViewById(R.id.male_icon);
        ImageView femaleIcon = findViewById(R.id.female_icon);



        // set the listeners
        countryContent.setOnClickListener(view -> showCountryPicker(view));
        languagesView.setOnClickListener(view -> onLanguagesFieldClicked(view));


        // create background drawables for male and female selector
        Drawable cornerSelector = ContextCompat.getDrawable(this, R.drawable.bg_rounded_rectangle_white);
        Drawable cornerSelectorOutlined = ContextCompat.getDrawable(this, R.drawable.bg_rounded_rectangle_white_outlined);

        int radioButtonColorPink = ContextCompat.getColor(CompleteProfileActivity.this, R.color.colorVerySoftPink);
        int radioButtonColorBlue = ContextCompat.getColor(CompleteProfileActivity.this, R.color.colorSoftBlue);

        // Selecting a gender swaps the plain and outlined backgrounds between the two options and
        // tints only the chosen icon.
        maleContent.setOnClickListener(view -> selectMale(cornerSelector, cornerSelectorOutlined, maleIcon, radioButtonColorBlue, femaleIcon, view));
        femaleContent.setOnClickListener(view -> selectFemale(cornerSelector, cornerSelectorOutlined, maleIcon, femaleIcon, radioButtonColorPink, view));

        // The dialog opens on year 2000, month index 0 (January), day 1. DatePicker months are
        // zero-based, which is why the month is increased by one wherever it is stored or
        // compared.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.AppTheme_DatePicker, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                Date date = Calendar.getInstance().getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                int yearNow = Integer.parseInt(sdf.format(date));
                // A rough age from the year difference only. Month and day are checked only when
                // it comes out at exactly 14. Under 14 is rejected; 15 or more is accepted.
                int age = yearNow - year;

                // check the age
                if(age < 14) {
                    showUnderageAlert();
                }
                else if(age == 14) {
                    // the user may be reached the age of 14, check the month

                    sdf.applyPattern("MM");
                    int monthNow = Integer.parseInt(sdf.format(date));

                    // Convert the zero-based picker month to the 1–12 range used by the "MM"
                    // pattern.
                    int monthSelected = month + 1;

                    int differenceInMonth = monthNow - monthSelected;
                    // differenceInMonth < 0, the user has not reached the age of 14
                    // differenceInMonth == 0, the user must reached the age of 14, check the day

                    if(differenceInMonth < 0) {
                        // not yet 14
                        showUnderageAlert();
                    }
                    else if(differenceInMonth == 0) {
                        // check the day
                        sdf.applyPattern("dd");

                        int dayNow = Integer.parseInt(sdf.format(date));
                        // Same month 14 years ago: picking day 20 when today is day 19 gives -1,
                        // which is rejected. Picking day 19 gives 0, which is accepted as turning
                        // 14 today.
                        int dayDifference = dayNow - dayOfMonth;

                        // dayDifference < 0, has not reached the age of 14
                        // dayDifference >= 0, age of 14 or older
                        if(dayDifference < 0) {
                            // has not reached the age of 14
                            showUnderageAlert();
                        }
                        else {
                            // 14
                            // save the birthdate
                            birthdate = year + "-" + (month + 1) + "-" + dayOfMonth;

                            // show the date to the user
                            showBirthdate(birthdate);
                        }
                    }
                    else {
                        // the user older than age of 14
                        // save the birthdate
                        birthdate = year + "-" + (month + 1) + "-" + dayOfMonth;

                        // show the date to the user
                        showBirthdate(birthdate);
                    }
                }
                else {
                    // the user older than age of 14
                    // save the birthdate
                    birthdate = year + "-" + (month + 1) + "-" + dayOfMonth;

                    // show the date to the user
                    showBirthdate(birthdate);
                }
            }

            // Only the text is reset. birthdate keeps any value accepted earlier.
            private void showUnderageAlert() {
                // show not allowed alert
                showMessageById(R.string.age_alert);

                // reset the birthdate text
                birthdateView.setText(R.string.tap_to_select_birthdate);
            }
        }, 2000, 0, 1);

        birthdateView.setOnClickListener(view -> showDatePicker(datePickerDialog, view));

        findViewById(R.id.next).setOnClickListener(view -> onNextClicked(view));
        findViewById(R.id.back).setOnClickListener(view -> onBackClicked(view));
    }


    /**
     * Back walks one step backwards instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        goToPreviousStep();
    }

    private void onNextClicked(View view) {
        AppUtils.hideKeyboard(CompleteProfileActivity.this);

        goToNextStep();
    }

    private void onBackClicked(View view) {
        AppUtils.hideKeyboard(CompleteProfileActivity.this);

        goToPreviousStep();
    }

    /**
     * A failed check returns before the increment, so currentStep changes only when the current
     * step is valid.
     */
    private void goToNextStep() {
        // the steps
        // step 1 gender
        // step 2 birthdate
        // step 3 country
        // step 4 languages


        switch (currentStep) {
            case 0:
                // step 1 (gender) to step 2 (birthdate)


                // check if one of the radio buttons selected
                if(isMale == null) {
                    showMessageById(R.string.invalid_gender);

                    return;
                }

                // hide gender
                genderContent.setVisibility(View.GONE);

                // show the birthdate field
                birthdateView.setVisibility(View.VISIBLE);

                // update the views
                messageView.setText(R.string.birthdate);
                // The bar shows 5, 25, 50 and 75 for steps 0 to 3. goToPreviousStep must use the
                // same values.
                progressBarView.setProgress(25);

                break;
            case 1:
                // step 2 (birthdate) to step 3 (country)

                // check if a birthdate selected
                if(birthdate == null) {
                    // show a message to user
                    showMessageById(R.string.invalid_birthdate);

                    return;
                }

                // hide the birthdate
                birthdateView.setVisibility(View.GONE);

                // show the country picker
                countryContent.setVisibility(View.VISIBLE);

                // update the message
                messageView.setText(R.string.country);
                progressBarView.setProgress(50);

                break;
            case 2:
                // step 3 (country) to step 4 (languages)

                // check if a country is selected
                if(countryId == 0) {
                    showMessageById(R.string.select_your_country);

                    return;
                }

                // hide the countries
                countryContent.setVisibility(View.GONE);

                // show languages
                languagesView.setVisibility(View.VISIBLE);

                // update the message
                messageView.setText(R.string.languages_you_speak);
                progressBarView.setProgress(75);

                break;
            case 3:
                // submit, step 4 (languages)

                // check if a language is chosen
                if(selectedLanguageIds.isEmpty()) {
                    showMessageById(R.string.select_at_least_one_language);

                    return;
                }

                // submit
                submitProfile(birthdate, countryId, selectedLanguageIds, isMale);

                return;
        }

        // progress to next step
        currentStep += 1;
    }

    /**
     * Reverses goToNextStep for each step, then decreases currentStep.
     */
    private void goToPreviousStep() {
        switch (currentStep) {
            case 3:
                // step 4 to step 3

                // show countries
                countryContent.setVisibility(View.VISIBLE);

                // hide languages
                languagesView.setVisibility(View.GONE);

                // update views
                messageView.setText(R.string.country);
                progressBarView.setProgress(50);

                break;
            case 2:
                // step 3 to step 2

                // show the birthdate field
                birthdateView.setVisibility(View.VISIBLE);

                // hide countries
                countryContent.setVisibility(View.GONE);

                // update the views
                messageView.setText(R.string.birthdate);
                progressBarView.setProgress(25);

                break;
            case 1:
                // step 2 to step 1

                // show gender
                genderContent.setVisibility(View.VISIBLE);

                // hide birthdate
                birthdateView.setVisibility(View.GONE);

                // update views
                messageView.setText(R.string.select_your_gender);
                progressBarView.setProgress(5);

                break;
            // Leaving from the first step closes the whole task, unless a submit is in progress.
            case 0:
                // step 1

                if(canExit) {
                    // finish affinity
                    finishAffinity();
                }

                break;
        }

        // go back step by step
        currentStep -= 1;
    }


    private void onLanguagesFieldClicked(View view) {
        showLanguagePicker();
    }

    private void showLanguagePicker() {
        ChooseLanguagesDialog chooseLanguagesDialog = new ChooseLanguagesDialog();
        chooseLanguagesDialog.setSelectedIds(selectedLanguageIds); // set the selected languages
        chooseLanguagesDialog.setListener(list -> onLanguagesSelected(list)); // set the listener
        chooseLanguagesDialog.showDialog(this);
    }


    private static void showDatePicker(DatePickerDialog datePickerDialog, View view) {
        // show
        datePickerDialog.show();
    }


    /**
     * isMale is unboxed here. The gender check in step 0 ensures it is non-null by the time step 3
     * submits.
     */
    private void submitProfile(String birthdate, int country, ArrayList<Integer> languages, boolean gender) {
        // show the loading dialog
        loadingDialog.showDialog(CompleteProfileActivity.this);

        // prevent leaving while the request runs
        canExit = false;

        // prepare the data
        Map<String, Object> params = new HashMap<>();
        // Languages are sent as the list of ids and gender as a boolean, with true meaning male.
        params.put("birthdate", birthdate);
        params.put("country_id", country);
        params.put("languages", languages);
        params.put("gender", gender);

        // prepare the request
        Call<ResponseBody> profileCall = ApiServices
                .getProfileApi()
                .completeProfile(params);

        // enqueue
        profileCall.enqueue(new Callback<ResponseBody>() {
            // On 200 the dialog is not dismissed and canExit stays false, because the activity
            // finishes. On an error or failure both are restored so the user can retry.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // check response status code
                if(response.code() == 200) {
                    // save the birthdate, country and spoken languages to shared preferences
                    AppController.preferences.edit()
                            .putBoolean("gender", gender)
                            .putString("birthdate", birthdate)
                            .putInt("country_id", country)
                            .putString("language_ids", languages.toString())
                            .apply();

                    // go to picture activity
                    startActivity(new Intent(CompleteProfileActivity.this, UploadProfilePictureActivity.class));
                    // The language ids are stored in ArrayList.toString form, so ids 3 and 7 are
                    // saved as "[3, 7]".
                    finish();
                }
                else if (response.code() == 401) {
                    handleUnauthorized();
                }
                else {
                    // something went wrong
                    // restore
                    canExit = true;

                    // hide the loading dialog
                    loadingDialog.dismissAllowingStateLoss();

                    AppUtils.showDialog(CompleteProfileActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // connection failure
                // restore
                canExit = true;

                // hide the loading dialog
                loadingDialog.dismissAllowingStateLoss();

                AppUtils.showDialog(CompleteProfileActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }


    /**
     * An empty choice is refused and the previous selection is kept. Otherwise the ids are
     * replaced.
     */
    private void onLanguagesSelected(ArrayList<Language> list) {
        // check the size of the languages
        if(list.size() == 0) {
            showToastResource(R.string.select_at_least_one_language);

            return;
        }

        // clean, if any
        selectedLanguageIds.clear();

        // Each name is preceded by a newline and the leading one is trimmed, so names A and B
        // display as "A\nB".
        StringBuilder stringBuilder = new StringBuilder();

        // prepare the languages
        for (Language language : list) {
            stringBuilder.append("\n");

            int languageId = language.getId();

            selectedLanguageIds.add(languageId);

            stringBuilder.append(language.getName());
        }

        // update the view
        languagesView.setText(stringBuilder.toString().trim());
    }


    /**
     * Any picked country has a non-zero id, which unlocks step 2. The flag comes from the shared
     * drawable cache by the country's key.
     */
    private void onCountrySelected(Country country) {
        // set the id of the selected country
        countryId = country.getId();

        // set the image and the name of the selected country
        Drawable flag = AppController.drawableCache.get(country.getFlagKey());
        countryFlagView.setImageDrawable(flag);
        countryFlagView.setVisibility(View.VISIBLE);
        countryNameView.setText(country.getName());
    }

    private void showCountryPicker(View view) {
        // show
        new ChooseCountryDialog().setListener(country -> onCountrySelected(country)).showDialog(this);
    }


    /**
     * Reformats the stored unpadded date for display; the unpadded numbers still parse against
     * "yyyy-MM-dd". The month name follows the default locale. If parsing fails, the text is left
     * unchanged.
     */
    private void showBirthdate(String birthdate) {
        // parse the stored date

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = sdf.parse(birthdate);

            // format it for display

            sdf.applyPattern("MMMM d yyyy");

            String formattedDate = sdf.format(date);

            // show the date
            birthdateView.setText(formattedDate);
        } catch (ParseException e) {
            // this should never happen
        }
    }

    /**
     * selectedBackground marks the chosen option and unselectedBackground the other one.
     */
    private void selectMale(Drawable selectedBackground, Drawable unselectedBackground, ImageView maleIcon, int radioButtonColorBlue, ImageView femaleIcon, View view) {
        isMale = true;

        maleContent.setBackground(selectedBackground);
        femaleContent.setBackground(unselectedBackground);

        ImageViewCompat.setImageTintList(maleIcon, ColorStateList.valueOf(radioButtonColorBlue));
        ImageViewCompat.setImageTintList(femaleIcon, ColorStateList.valueOf(Color.WHITE));
    }

    private void selectFemale(Drawable selectedBackground, Drawable unselectedBackground, ImageView maleIcon, ImageView femaleIcon, int radioButtonColorPink, View view) {
        isMale = false;

        femaleContent.setBackground(selectedBackground);
        maleContent.setBackground(unselectedBackground);

        ImageViewCompat.setImageTintList(maleIcon, ColorStateList.valueOf(Color.WHITE));
        ImageViewCompat.setImageTintList(femaleIcon, ColorStateList.valueOf(radioButtonColorPink));
    }
}
