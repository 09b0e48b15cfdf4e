/*
 * Sign-in entry screen offering email login, Google sign-in, and links to the terms, privacy
 * policy and FAQ. The Google button launches the Google sign-in intent with request code 100.
 * onActivityResult passes that result to handleSignInResult, which sends the ID token and email to
 * the login API through signInWithToken. On success the server's user record is written to
 * AppController.preferences, and the user moves on to profile completion or the main screen; a
 * banned flag shows a blocking alert instead. One loading dialog is shared by all requests and is
 * dismissed with state loss allowed, because callbacks can arrive after the activity has saved its
 * state.
 */
package com.lantafen;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import java.io.IOException;

import okhttp3.ResponseBody;

import api.ApiServices;

import app.dialog.LoadingDialog;
import app.dialog.SimpleAlertDialog;
import app.dialog.SimpleHtmlDialog;
import app.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StarterActivity extends BaseActivity {

    /**
     * A single instance, created with the activity, is reused for the terms, privacy and login
     * requests.
     */
    private final LoadingDialog loadingDialog = LoadingDialog.newInstance();

    /**
     * Shows the loading dialog, fetches the privacy policy as raw HTML and displays it in a
     * SimpleHtmlDialog.
     */
    private void fetchPrivacyPolicy() {
        loadingDialog.showDialog(this);
        ApiServices.getInfoApi().getPrivacyPolicy().
                enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // On 200 the loader is dismissed before the body is read. If string()
                        // throws, nothing is shown and no message appears. Any other status gives
                        // an unexpected-error toast, and a network failure gives a
                        // connection-error toast.
                        if (response.code() == 200) {
                            ResponseBody responseBody = response.body();
                            loadingDialog.dismissAllowingStateLoss();
                            try {
                                new SimpleHtmlDialog()
                                        .withHtml(responseBody.string())
                                        .showIn(StarterActivity.this);
                            } catch (IOException ignored) {
                            }

                        } else {
                            loadingDialog.dismissAllowingStateLoss();
                            showToastResource(R.string.unexpected_error);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        loadingDialog.dismissAllowingStateLoss();
                        showToastResource(R.string.connection_error);
                    }
                });

    }

    /**
     * Same flow as fetchPrivacyPolicy, but against the terms-of-use endpoint.
     */
    private void fetchTerms() {
        loadingDialog.showDialog(this);
        ApiServices.getInfoApi().getTermsOfUse().
                enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.code() == 200) {
                            ResponseBody responseBody = response.body();
                            loadingDialog.dismissAllowingStateLoss();
                            try {
                                new SimpleHtmlDialog()
                                        .withHtml(responseBody.string())
                                        .showIn(StarterActivity.this);
                            } catch (IOException ignored) {

                            }

                        } else {
                            loadingDialog.dismissAllowingStateLoss();
                            showToastResource(R.string.unexpected_error);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        loadingDialog.dismissAllowingStateLoss();
                        showToastResource(R.string.connection_error);
                    }
                });
    }

    /**
     * getResult throws ApiException when the Google sign-in did not complete; its status code is
     * logged and an authentication-error toast is shown.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String idToken = account.getIdToken();
            String email = account.getEmail();
            // An account without an ID token ends the flow here, with no request and no message.
            if (idToken != null) {
                signInWithToken(idToken, email);
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.wtf("Login With Google", "signInResult:failed code=" + e.getStatusCode());
            showToastResource(R.string.authentication_error);
        }
    }

    /**
     * Finishing here means back from email login does not return to this screen.
     */
    private void openEmailLogin(View v) {
        startActivity(new Intent(this, LoginWithEmailActivity.class));
        finish();
    }

    private void startGoogleSignIn(GoogleSignInClient signInClient, View v) {
        Intent signInIntent = signInClient.getSignInIntent();
        // Request code 100 must match the check in onActivityResult, or the sign-in result is
        // ignored.
        startActivityForResult(signInIntent, 100);
    }

    /**
     * Posts a JSON object holding "idToken" and "email" to the Google login endpoint while the
     * loading dialog is shown.
     */
    private void signInWithToken(String token, String email) {
        loadingDialog.showDialog(this);
        JsonObject requestObject = new JsonObject();
        requestObject.addProperty("idToken", token);
        requestObject.addProperty("email", email);

        ApiServices.getLoginApi().loginWithGoogle(requestObject).
                enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Outcomes: 200 stores the session, or shows the ban alert; 401 shows an
                        // authentication error and keeps this screen so the user can retry; any
                        // other status shows a toast and closes the whole task; a network failure
                        // shows a connection-error message.
                        if (response.code() == 200) {
                            JsonObject jsonResponse = response.body();
                            loadingDialog.dismissAllowingStateLoss();
                            // The ban alert can't be cancelled, shows the ban text followed by the
                            // support email, and its OK closes every activity in the task.
                            if (jsonResponse.get("banned").getAsBoolean())
                                new SimpleAlertDialog()
                                        .withCancelable(false)
                                        .withMessage(getString(R.string.ban_alert) +
                                                "\n" + getString(R.string.support_email))
                                        .withListener(new SimpleAlertDialog.OkayListener() {
                                            @Override
                                            public void onOkay() {
                                                finishAffinity();
                                            }
                                        }).showIn(StarterActivity.this);
                            else {
                                // A JSON null element prints as "null", so that string check turns
                                // nullable fields into stored nulls instead of calling getAsString
                                // on them. The picture is stored as a server path: with id 42 and
                                // file "a.jpg" it becomes
                                // "/uploads/user/profile_picture/42/a.jpg". login_with_google
                                // records how this session was created.
                                AppController.preferences.edit()
                                        .putLong("user_id", jsonResponse.get("id").getAsLong())
                                        .putString("auth_token", jsonResponse.get("auth_token").getAsString())
                                        .putString("email", jsonResponse.get("email").getAsString())
                                        .putString("username", jsonResponse.get("username").getAsString())
                                        .putString("profile_picture", jsonResponse.get("profile_picture").toString().equals("null") ? null :
                                                "/uploads/user/profile_picture/" + jsonResponse.get("id").getAsLong() + "/" +
                                                        jsonResponse.get("profile_picture").getAsString())
                                        .putString("facebook_username", jsonResponse.get("facebook_username").toString().equals("null") ?
                                                null : jsonResponse.get("facebook_username").getAsString())
                                        .putString("instagram_username", jsonResponse.get("instagram_username").toString().equals("null") ?
                                                null : jsonResponse.get("instagram_username").getAsString())
                                        .putString("twitter_username", jsonResponse.get("twitter_username").toString().equals("null") ?
                                                null : jsonResponse.get("twitter_username").getAsString())
                                        .putBoolean("login_with_google", true)
                                        .apply();

                                // A null gender is treated as an incomplete profile. The second
                                // block, including country_id, is then not written, and the user
                                // goes to CompleteProfileActivity.
                                if (jsonResponse.get("gender").toString().equals("null")) {
                                    startActivity(new Intent(StarterActivity.this,
                                            com.lantafen.CompleteProfileActivity.class));
                                } else {
                                    // language_ids is stored as the toString form of the list
                                    // built by AppUtils.toIntegerList from the JSON array.
                                    AppController.preferences.edit()
                                            .putString("description", !jsonResponse.get("description").toString().equals("null") ?
                                                    jsonResponse.get("description").getAsString() : null)
                                            .putBoolean("gender", jsonResponse.get("gender").getAsBoolean())
                                            .putString("birthdate", jsonResponse.get("birthdate").getAsString())
                                            .putInt("country_id", jsonResponse.get("country_id").getAsInt())
                                            .putString("language_ids", AppUtils.toIntegerList(jsonResponse.get("language_ids")
                                                    .getAsJsonArray()).toString())
                                            .apply();

                                    startActivity(new Intent(StarterActivity.this,
                                            com.lantafen.MainActivity.class));
                                }
                                // Runs after both routing branches, so back does not return to the
                                // sign-in screen.
                                finish();
                            }
                        } else if (response.code() == 401) {
                            loadingDialog.dismissAllowingStateLoss();
                            showMessageById(R.string.authentication_error);
                        } else {
                            // Any status other than 200 or 401 closes every activity in the task.
                            showToastResource(R.string.unexpected_error);
                            finishAffinity();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        loadingDialog.dismissAllowingStateLoss();
                        showMessageById(R.string.connection_error);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in request is handled; GoogleSignIn builds a completed task from
        // the returned intent, including failed or cancelled attempts.
        if (requestCode == 100) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starter);

        LinearLayout loginWithEmailButton = findViewById(R.id.login_with_email);
        LinearLayout loginWithGoogleButton = findViewById(R.id.login_with_google);
        loginWithEmailButton.setOnClickListener(v -> openEmailLogin(v));

        // Requesting an ID token with the web client ID is what makes getIdToken return a value
        // later; requestEmail makes the account email available to send with it.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gso);

        loginWithGoogleButton.setOnClickListener(v -> startGoogleSignIn(signInClient, v));

        TextView textView = findViewById(R.id.tos);
        // The underline flag is OR-ed into the existing paint flags so the others are kept. The
        // same is done for all three link texts.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(v -> onTermsClicked(v));

        textView = findViewById(R.id.privacy_policy);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(v -> onPrivacyClicked(v));

        textView = findViewById(R.id.faq);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(v -> onFaqClicked(v));
    }

    private void onTermsClicked(View v) {
        fetchTerms();
    }

    private void onPrivacyClicked(View v) {
        fetchPrivacyPolicy();
    }

    private void onFaqClicked(View v) {
        startActivity(new Intent(StarterActivity.this, FAQActivity.class));
    }

}
