/*
 * Shared base for the app's screens: on creation it pins the font scale to 1 and paints the status
 * bar black, and it offers toolbar setup, toast and dialog helpers and the sign-out path.
 * Subclasses call handleUnauthorized on a 401, which shows a toast and runs logout. logout first
 * signs out of Google when the stored flag says so, then wipes local data and opens
 * WelcomeActivity.
 */
package com.lantafen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.lantafen.app.AppController;
import com.lantafen.services.ChatSocketService;

import api.ApiServices;
import app.dialog.LoadingDialog;
import app.dialog.SimpleAlertDialog;
import io.realm.Realm;
import app.util.AppUtils;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before subclasses call setContentView, so their layouts
        // inflate with the fixed scale.
        resetFontScale();
        makeStatusBarTransparent();
    }

    private void resetFontScale() {
        Configuration configuration = getResources().getConfiguration();
        // Setting fontScale to 1 and scaledDensity to density makes sp sizes equal dp sizes,
        // whatever the system font size setting.
        configuration.fontScale = 1;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    private void makeStatusBarTransparent() {
        Window window = getWindow();
        // The translucent flag is cleared and the system-bar flag added so that setStatusBarColor
        // takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
    }

    public void setupToolbar(int title) {
        findViewById(R.id.back).setOnClickListener(this::onBackClicked);
        TextView titleView = findViewById(R.id.title);
        titleView.setText(getString(title));
        titleView.setTypeface(AppUtils.getPtSansTypeface(this));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    public void showMessageById(int messageId) {
        showMessageDialog(getString(messageId));
    }

    public void showMessageDialog(String message) {
        // Any exception from building or showing the dialog is swallowed and the message is
        // dropped.
        try {
            new SimpleAlertDialog()
                    .withMessage(message)
                    .showIn(this);
        } catch (Exception ignored) {
        }
    }

    public void showToastResource(int messageId) {
        showToastMessage(getString(messageId));
    }

    public void showToastResourceWithDuration(int messageId, int duration) {
        showToastWithDuration(getString(messageId), duration);
    }

    public void showToastMessage(String message) {
        showToastWithDuration(message, Toast.LENGTH_LONG);
    }

    public void showToastWithDuration(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    private void signOutOfGoogle() {
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
        LoadingDialog loadingDialog = LoadingDialog.newInstance();
        loadingDialog.showDialog(this);
        googleSignInClient.signOut().addOnCompleteListener(this, task -> onGoogleSignOut(loadingDialog, task));
    }

    private void onGoogleSignOut(LoadingDialog loadingDialog, Task<Void> task) {
        // The flag is cleared whatever the task outcome, so the logout call below takes the local
        // branch instead of starting another Google sign-out.
        AppController.preferences.edit().putBoolean("login_with_google", false).apply();
        loadingDialog.dismissAllowingStateLoss();
        logout();
    }

    public void logout() {
        SharedPreferences preferences = AppController.preferences;
        if (preferences.getBoolean("login_with_google", false)) {
            // Google accounts take two passes: this branch signs out, then onGoogleSignOut clears
            // the flag and calls logout again, which runs the local clean-up.
            signOutOfGoogle();
        } else {
            // Local clean-up order: delete all Realm data, reset unread counts, clear every
            // preference including premium, stop the chat socket service, cancel notifications,
            // reset the API clients, then open WelcomeActivity and finish this screen.
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(BaseActivity::clearRealm);
            realm.close();
            AppController.unreadCountsByConversation = new LongSparseArray<>();
            preferences.edit().clear().apply();
            stopService(new Intent(this, ChatSocketService.class));
            AppUtils.cancelNotifications(this);
            ApiServices.clear();
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }

    public void handleUnauthorized() {
        // The toast is a system toast, so it stays visible after logout finishes this activity.
        showToastResource(R.string.authentication_error);
        logout();
    }

    private static void clearRealm(Realm realm) {
        realm.deleteAll();
    }

    // Deliberately crashes with an unchecked exception.
    public void fail() {
        throw new AbortException();
    }

    private static class AbortException extends RuntimeException {

    }

}
