/*
 * Checks when RateUsDialog appears and what a rating does. The dialog shows only once the
 * show_rate_us_dialog preference is set and the last_displaying_rate_us_dialog_timestamp
 * preference is old enough. The rate helper shows it, sets the stars and taps rate. A two-star
 * rating switches to a second panel without leaving the app, while five stars opens the app's
 * store page, closes the dialog and stores the rating.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.shown;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;

import com.lantafen.FAQActivity;
import com.lantafen.R;
import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class StoreDialogsTest {

    @Before
    public void setUp() {
        Phone.freshApp();
    }

    private static void assertStorePage(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A store page is recognised by the view action and the market details URI for this
        // package.
        assertEquals("market://details?id=com.lantafen", intent.getDataString());
    }

    private static View rate(FAQActivity activity, int stars) {
        new RateUsDialog().showIfNeeded(activity);
        View view = shown(activity, RateUsDialog.class).getView();
        ((RatingBar) view.findViewById(R.id.rating_bar)).setRating(stars);
        view.findViewById(R.id.rate).performClick();
        // Idles the main looper so work posted by the rate tap has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void rateUsOpensTheStoreForFourOrMoreStarsOnceFlaggedAndAtMostEveryHalfHour() {
        Phone.signIn(Phone.newAccount("me", true, 83));
        FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
        new RateUsDialog().showIfNeeded(activity);
        assertNull(shown(activity, RateUsDialog.class));

        AppController.preferences.edit().putBoolean("show_rate_us_dialog", true).apply();
        // Zero stars leaves the dialog showing; not_now then closes it.
        View view = rate(activity, 0);
        assertNotNull(shown(activity, RateUsDialog.class));
        view.findViewById(R.id.not_now).performClick();
        assertNull(shown(activity, RateUsDialog.class));
        // Sets the last-shown time to 0 so the next showIfNeeded is not held back by the half-hour
        // limit.
        AppController.preferences.edit().putLong("last_displaying_rate_us_dialog_timestamp", 0).apply();

        view = rate(activity, 2);
        assertEquals(View.VISIBLE, view.findViewById(R.id.second_container).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        view.findViewById(R.id.okay).performClick();
        // Even with the stored rating removed, the dialog stays hidden right after its last
        // showing; the next step shows the half-hour gap is what lets it back.
        AppController.preferences.edit().remove("rating").apply();
        new RateUsDialog().showIfNeeded(activity);
        assertNull(shown(activity, RateUsDialog.class));

        // 30 minutes is 1,800,000 ms, so one millisecond more puts the last showing just past the
        // limit.
        AppController.preferences.edit().putLong("last_displaying_rate_us_dialog_timestamp", System.currentTimeMillis() - 1800001).apply();
        rate(activity, 5);
        assertStorePage(shadowOf(activity).getNextStartedActivity());
        assertNull(shown(activity, RateUsDialog.class));
        assertEquals(5, AppController.preferences.getInt("rating", 0));
    }
}
