/*
 * Decides where the app goes at launch. onCreate reads an optional target screen and user from the
 * launching intent, with HOME as the default target, and then asks the server for app info. The
 * response leads to one of three outcomes: a blocking maintenance alert, an update dialog, or
 * routing to the welcome, profile-completion or main screen based on stored login state. The
 * pending request is kept in a field so that a back press can cancel it before the whole task
 * closes.
 */
package com.lantafen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.JsonObject;

import api.ApiServices;

import app.dialog.ConnectionErrorDialog;
import app.dialog.NewVersionDialog;
import app.dialog.SimpleAlertDialog;
import app.util.AppUtils;

import model.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import navigation.TargetScreen;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends BaseActivity {

    /**
     * Null until checkVersion runs; kept so onBackPressed can cancel the request that is still in
     * flight.
     */
    private Call<JsonObject> configCall;
    private SharedPreferences preferences;
    private TargetScreen targetScreen;
    private UserProfile user;

    /**
     * The alert can't be cancelled, and its OK button closes every activity in the task, so the
     * app can't be used past this point.
     */
    private void showMaintenanceError() {
        new SimpleAlertDialog()
                .withMessage(getString(R.string.maintenance_error))
                .withListener(new SimpleAlertDialog.OkayListener() {
                    @Override
                    public void onOkay() {
                        finishAffinity();
                    }
                }).withCancelable(false).showIn(this);
    }

    private void checkVersion() {
        configCall = ApiServices.getInfoApi().getAppInfo();
        configCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Only status 200 is parsed. Traced examples: server code 130 with maintenance on
                // shows the maintenance alert; 130 with maintenance off shows the update dialog;
                // 128 with maintenance on goes to the next screen, because maintenance is ignored
                // for older server codes. Any other status shows the full connection-error dialog.
                if (response.code() == 200) {
                    JsonObject object = response.body();
                    int newVersionCode = object.get("version_code").getAsInt();
                    boolean maintenance_mode = object.get("maintenance_mode").getAsBoolean();
                    // 129 is the version code of this build
                    if (maintenance_mode && 129 <= newVersionCode)
                        showMaintenanceError();
                    else if (129 < newVersionCode)
                        showUpdateDialog();
                    else
                        openNextScreen();
                } else {
                    AppUtils.showDialog(SplashActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
            }


            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Reached on network errors, and also when the request is cancelled from
                // onBackPressed.
                AppUtils.showDialog(SplashActivity.this, ConnectionErrorDialog.MODE_FULL);
            }
        });

    }

    /**
     * The checks run in order. No stored user_id (0) goes to WelcomeActivity; a user with no
     * country_id (-1) goes to CompleteProfileActivity; otherwise MainActivity is opened with the
     * target screen and, if one was passed, the user. finish() runs in every branch, so back never
     * returns to the splash.
     */
    private void openNextScreen() {
        if (preferences.getLong("user_id", 0L) == 0) {
            startActivity(new Intent(this, WelcomeActivity.class));
        } else if (preferences.getInt("country_id", -1) == -1) {
            startActivity(new Intent(this, CompleteProfileActivity.class));
        } else {
            Intent nextIntent = new Intent(this, MainActivity.class);
            nextIntent.putExtra("target_screen", targetScreen);
            if (user != null) {
                nextIntent.putExtra("user", user);
            }
            startActivity(nextIntent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Cancelling first stops the response from routing to another screen after the task has
        // been closed.
        if (configCall != null)
            configCall.cancel();
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        // A missing extra gives null, which is why HOME is filled in on the next line.
        targetScreen = (TargetScreen) intent.getSerializableExtra("target_screen");
        if (targetScreen == null) targetScreen = TargetScreen.HOME;
        user = (UserProfile) intent.getSerializableExtra("user");
        checkVersion();
    }

    private void showUpdateDialog() {
        new NewVersionDialog().showIn(this);
    }
}
