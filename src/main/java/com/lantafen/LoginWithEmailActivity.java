/*
 * Runs a two-step email sign-in. The first press of the next button checks the address, passes an
 * hCaptcha challenge and asks the server to mail a security code. Once the server answers 200, the
 * email field is hidden and the code field is shown, so the next press sends the email and code to
 * log in. While either request is pending, isIdle is false, the loader replaces the button and
 * back presses are ignored. A successful login stores the profile in shared preferences and opens
 * either the profile-completion screen or the main screen.
 */
package com.lantafen;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import api.ApiServices;

import app.dialog.ConnectionErrorDialog;
import app.dialog.SimpleAlertDialog;
import app.util.AppUtils;

import com.hcaptcha.sdk.HCaptchaException;
import com.hcaptcha.sdk.HCaptchaSize;
import com.hcaptcha.sdk.HCaptchaTheme;
import com.hcaptcha.sdk.HCaptchaTokenResponse;

import com.google.gson.JsonObject;
import com.hcaptcha.sdk.HCaptcha;
import com.hcaptcha.sdk.HCaptchaConfig;
import com.lantafen.app.AppController;
import com.lantafen.views.WhiteProgressBar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginWithEmailActivity extends BaseActivity {
    private TextView messageView;
    private EditText emailField;
    private EditText securityCodeField;
    private ImageView nextButton;
    private WhiteProgressBar loader;
    /**
     * Cleared when a request starts and set again in that request's callbacks; onBackPressed reads
     * it so the user cannot leave while a request is pending.
     */
    private boolean isIdle = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_with_email);

        initViews();

        setupToolbar(R.string.login_with_email);
    }

    private void initViews() {
        messageView = findViewById(R.id.message);

        emailField = findViewById(R.id.email);
        securityCodeField = findViewById(R.id.security_code);

        nextButton = findViewById(R.id.next);

        loader = findViewById(R.id.loader);

        nextButton.setOnClickListener(this::onNextClicked);
    }

    private void onNextClicked(View view) {
        AppUtils.hideKeyboard(this);

        String email = emailField.getText().toString().trim();

        // The code field is made visible only after a code has been sent, so its visibility
        // decides which step this press belongs to.
        if (securityCodeField.getVisibility() == View.VISIBLE) {
            String securityCode = securityCodeField.getText().toString().trim();

            // Only the length is checked here: "12345" shows the incorrect-code message without
            // any request, while any six characters, digits or not, go to the server.
            if (securityCode.length() == 6) {
                login(email, securityCode);
            } else {
                showMessageById(R.string.incorrect_security_code);
            }
        } else {
            // Uses the platform email pattern; a blank field fails it and gets the invalid-email
            // message.
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showMessageById(R.string.invalid_email);

                return;
            }

            // A captcha token is required before a security code can be requested
            HCaptcha hCaptcha = HCaptcha.getClient(this);
            // The success listener captures the trimmed email checked above, so the code request
            // uses that exact address; a failure is only logged and leaves the screen on the email
            // step.
            hCaptcha.addOnSuccessListener(tokenResponse -> onCaptchaResult(email, tokenResponse))
                    .addOnFailureListener(LoginWithEmailActivity::onCaptchaFailed);

            // The configuration is built and the challenge started in one chain, after both
            // listeners are attached.
            hCaptcha.setup(HCaptchaConfig.builder()
                    .siteKey("YOUR_HCAPTCHA_SITE_KEY")
                    .size(HCaptchaSize.NORMAL)
                    .theme(HCaptchaTheme.LIGHT)
                    .build()).verifyWithHCaptcha();
        }
    }

    private void onCaptchaResult(String email, HCaptchaTokenResponse result) {
        String tokenHC = result.getTokenResult();

        // An empty token ends the flow silently, with no request and no message.
        if (!tokenHC.isEmpty()) {
            requestSecurityCode(email, tokenHC);
        }
    }

    /**
     * Only logs; the exception is not inspected and the user can press next again to retry.
     */
    private static void onCaptchaFailed(HCaptchaException hCaptchaError) {
        Log.w("HCaptcha", "fail");
    }

    private void requestSecurityCode(String email, String tokenHC) {
        // Swapping the button for the loader before enqueuing keeps a second tap from starting
        // another request while this one runs.
        nextButton.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        isIdle = false;

        JsonObject params = new JsonObject();
        params.addProperty("email", email);
        params.addProperty("hcaptchaToken", tokenHC);
        // The body carries the email, the captcha token and the app's language code.
        params.addProperty("locale", AppUtils.getLanguageCode());

        ApiServices.getLoginApi().sendSecurityCode(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                isIdle = true;
                loader.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);

                AppUtils.showDialog(LoginWithEmailActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only 200 moves to the code step: the email is inserted into the
                // security_code_sent format string and the fields swap. A 403 is shown as an
                // invalid email, and any other status gets the connection dialog.
                if (response.code() == 200) {
                    messageView.setText(String.format(getString(R.string.security_code_sent), email));

                    emailField.setVisibility(View.GONE);
                    securityCodeField.setVisibility(View.VISIBLE);
                } else if (response.code() == 403) {
                    showMessageById(R.string.invalid_email);
                } else {
                    AppUtils.showDialog(LoginWithEmailActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }

                // Runs for every status, so the button returns whether or not the step advanced.
                isIdle = true;
                loader.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void login(String email, String securityCode) {
        nextButton.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        isIdle = false;

        JsonObject params = new JsonObject();
        params.addProperty("email", email);
        // The security code is sent under the key "password".
        params.addProperty("password", securityCode);

        ApiServices.getLoginApi().loginWithSecurityCode(params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                isIdle = true;
                loader.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);

                AppUtils.showDialog(LoginWithEmailActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    JsonObject jObject = response.body();

                    // A banned account gets a non-cancelable alert with the support address, and
                    // its listener closes every activity in the task; nothing is saved in this
                    // branch.
                    if (jObject.get("banned").getAsBoolean()) {
                        loader.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);

                        new SimpleAlertDialog()
                                .withCancelable(false)
                                .withMessage(getString(R.string.ban_alert) + "\n" +
                                        getString(R.string.support_email))
                                .withListener(this::exitApp)
                                .showIn(LoginWithEmailActivity.this);
                    } else {
                        // Nullable fields are detected by comparing toString() with "null", which
                        // is how a JSON null element prints. The picture path is built from the
                        // user id: id 42 with "a.jpg" gives
                        // "/uploads/user/profile_picture/42/a.jpg".
                        AppController.preferences.edit()
                                .putLong("user_id", jObject.get("id").getAsLong())
                                .putString("auth_token", jObject.get("auth_token").getAsString())
                                .putString("email", jObject.get("email").getAsString())
                                .putString("username", jObject.get("username").getAsString())
                                .putString("profile_picture", jObject.get("profile_picture").toString().equals("null") ? null : "/uploads/user/profile_picture/" + jObject.get("id").getAsLong() + "/" + jObject.get("profile_picture").getAsString())
                                .putString("facebook_username", jObject.get("facebook_username").toString().equals("null") ? null : jObject.get("facebook_username").getAsString())
                                .putString("instagram_username", jObject.get("instagram_username").toString().equals("null") ? null : jObject.get("instagram_username").getAsString())
                                .putString("twitter_username", jObject.get("twitter_username").toString().equals("null") ? null : jObject.get("twitter_username").getAsString())
                                .apply();

                        // A null gender sends the user to profile completion, and the remaining
                        // profile fields are not stored.
                        if (jObject.get("gender").toString().equals("null")) {
                            startActivity(new Intent(LoginWithEmailActivity.this, CompleteProfileActivity.class));
                        } else {
                            // A separate edit runs only for complete profiles, storing the fields
                            // the main screen needs in addition to those saved above.
                            AppController.preferences.edit()
                                    .putString("description", jObject.get("description").toString().equals("null") ? null : jObject.get("description").getAsString())
                                    .putBoolean("gender", jObject.get("gender").getAsBoolean())
                                    .putString("birthdate", jObject.get("birthdate").getAsString())
                                    .putInt("country_id", jObject.get("country_id").getAsInt())
                                    .putString("language_ids", AppUtils.toIntegerList(jObject.get("language_ids").getAsJsonArray()).toString())
                                    .apply();

                            startActivity(new Intent(LoginWithEmailActivity.this, MainActivity.class));
                        }

                        // Finishing in both branches keeps back on the next screen from returning
                        // here.
                        finish();
                    }
                } else if (response.code() == 401) {
                    // A 401 means the code was rejected; the user stays on the code step to try
                    // again.
                    loader.setVisibility(View.GONE);
                    showMessageById(R.string.incorrect_security_code);
                } else {
                    loader.setVisibility(View.GONE);

                    AppUtils.showDialog(LoginWithEmailActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }

                // Runs after every branch, including a successful login, where the activity is
                // already finishing.
                isIdle = true;
                nextButton.setVisibility(View.VISIBLE);
            }

            // Declared inside the callback so this::exitApp above resolves to it; finishAffinity
            // closes the whole task.
            private void exitApp() {
                finishAffinity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While a request is pending the press is dropped; otherwise the welcome screen opens in
        // place of the default back behaviour.
        if (isIdle) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }
}
