/*
 * Robolectric tests of how SplashActivity routes a launch. The answer set through Phone.server()
 * decides between the welcome screen, an update dialog, a maintenance alert, a connection-error
 * dialog or, for a signed-in user, profile completion or the main screen. Each test goes through
 * launch, which sets the server's app info, starts the activity and waits for its decision.
 * tearDown puts the app info back to 129 without maintenance and lifts the /info.json fault,
 * because those server settings outlive a single test.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.shown;
import static support.Screens.started;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.lantafen.app.AppController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.dialog.ConnectionErrorDialog;
import app.dialog.NewVersionDialog;
import app.dialog.SimpleAlertDialog;
import model.UserProfile;
import navigation.TargetScreen;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Phone.freshApp();
    }

    @After
    public void tearDown() {
        Phone.server().setAppInfo(129, false);
        Phone.server().fault("/info.json", null);
    }

    private static SplashActivity launch(Intent intent) {
        // Callers pass intents without a component, including a bare new Intent() carrying only
        // extras, so the target class is set here.
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The splash decides only after hearing from the server, so launch polls until it has
        // either started a screen or added a fragment; either outcome gives the caller something
        // to assert on.
        Phone.waitUntil("the splash to go on", () -> shadowOf(splash).peekNextStartedActivity() != null
                || !splash.getSupportFragmentManager().getFragments().isEmpty());
        return splash;
    }

    private static SplashActivity launch(int versionCode, boolean maintenance) {
        // The version code and maintenance flag set here are what the splash receives: in these
        // tests 130 prompts an update, 129 passes, and maintenance blocks 129 and 130 but not 128.
        Phone.server().setAppInfo(versionCode, maintenance);
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void freshInstallOpensWelcomeAndCloses() {
        SplashActivity splash = launch(129, false);
        started(splash, WelcomeActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void newerVersionAsksForUpdateAndMaintenanceStopsTheApp() {
        SplashActivity splash = launch(130, false);
        DialogFragment update = shown(splash, DialogFragment.class);
        assertTrue(update instanceof NewVersionDialog);
        // Tapping update starts a view intent for the app's store page and also finishes the
        // splash.
        update.requireView().findViewById(R.id.update).performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lantafen", store.getDataString());
        assertTrue(splash.isFinishing());

        // The maintenance alert is checked for both versions and is not cancelable, so it cannot
        // be dismissed back into the app.
        for (int version : new int[]{129, 130}) {
            splash = launch(version, true);
            DialogFragment alert = shown(splash, DialogFragment.class);
            assertTrue(alert instanceof SimpleAlertDialog);
            assertEquals(splash.getString(R.string.maintenance_error), Screens.text(alert.requireView(), R.id.message));
            assertFalse(alert.isCancelable());
        }

        // With maintenance on, version 128 still routes to WelcomeActivity, so the maintenance
        // flag does not block every version.
        started(launch(128, true), WelcomeActivity.class);
    }

    @Test
    public void theUpdatePromptStillEndsTheAppAfterTheScreenIsRecreated() {
        Phone.server().setAppInfo(130, false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Screens.waitFor(splash.get(), NewVersionDialog.class);
        // The dialog is looked up again after recreate, so the check proves that the instance
        // restored by the fragment manager can still finish the rebuilt activity.
        splash.recreate();
        NewVersionDialog restored = (NewVersionDialog) splash.get().getSupportFragmentManager().getFragments().get(0);
        restored.requireView().findViewById(R.id.exit).performClick();
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void signedInUserGoesToProfileCompletionOrMainWithTheTarget() {
        Phone.Account account = Phone.newAccount("splash", true, 83);
        Phone.signIn(account);
        // Removing the stored country makes the signed-in user count as incomplete, which sends
        // the splash to CompleteProfileActivity.
        AppController.preferences.edit().remove("country_id").apply();
        started(launch(129, false), CompleteProfileActivity.class);

        // After signing in again, the same account reaches MainActivity, and a plain launcher
        // start passes HOME as the target.
        Phone.signIn(account);
        Intent main = started(launch(129, false), MainActivity.class);
        assertEquals(TargetScreen.HOME, main.getSerializableExtra("target_screen"));

        UserProfile user = new UserProfile();
        user.setId(account.id);
        // A launch intent that carries its own target and user is passed on: MainActivity receives
        // SHOW_PROFILE and the same user id.
        main = shadowOf(launch(new Intent().putExtra("target_screen", TargetScreen.SHOW_PROFILE).putExtra("user", user)))
                .getNextStartedActivity();
        assertEquals(TargetScreen.SHOW_PROFILE, main.getSerializableExtra("target_screen"));
        assertEquals(account.id, ((UserProfile) main.getSerializableExtra("user")).getId());
    }

    @Test
    public void serverErrorShowsTheFullConnectionErrorDialog() {
        // A 500 on /info.json brings the connection-error dialog with both reload and cancel
        // visible, while no screen starts and the splash stays open.
        Phone.server().fault("/info.json", 500);
        SplashActivity splash = launch(129, false);
        DialogFragment error = shown(splash, DialogFragment.class);
        assertTrue(error instanceof ConnectionErrorDialog);
        assertEquals(View.VISIBLE, error.requireView().findViewById(R.id.reload).getVisibility());
        assertEquals(View.VISIBLE, error.requireView().findViewById(R.id.cancel).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
