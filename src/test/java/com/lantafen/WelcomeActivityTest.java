/*
 * Robolectric tests of WelcomeActivity: a four-slide pager with a matching tab indicator and a
 * get-started button that opens StarterActivity, plus a check on resume that forwards an already
 * signed-in user to MainActivity.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.started;

import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() {
        Phone.freshApp();
    }

    @Test
    public void showsFourSlidesWithTheIndicatorAndGetStartedOpensStarter() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager2 pager = welcome.findViewById(R.id.vp_welcome);
        TabLayout indicator = welcome.findViewById(R.id.indicator);
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(4, indicator.getTabCount());
        TextView title = pager.findViewById(R.id.title);
        assertEquals(welcome.getResources().getStringArray(R.array.welcome_titles)[0], title.getText().toString());
        assertTrue(title.isShown());

        // The pager jumps to the third slide without smooth scrolling, and the wait lets the
        // indicator catch up; after that the get-started text must use the soft blue colour.
        pager.setCurrentItem(2, false);
        Phone.waitUntil("the third slide", () -> indicator.getSelectedTabPosition() == 2);
        assertEquals(ContextCompat.getColor(welcome, R.color.colorSoftBlue),
                ((TextView) welcome.findViewById(R.id.get_started_text)).getCurrentTextColor());

        welcome.findViewById(R.id.get_started).performClick();
        started(welcome, StarterActivity.class);
        // Get started keeps the welcome screen underneath instead of finishing it.
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void signedInUserGoesOnToMainWhenWelcomeResumes() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        // Nothing is started while the user is signed out.
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());

        Phone.signIn(Phone.newAccount("welcome", false, 83));
        // The sign-in happens while the screen is already open, so a pause and resume is what lets
        // it move on to MainActivity and finish itself.
        controller.pause().resume();
        started(welcome, MainActivity.class);
        assertTrue(welcome.isFinishing());
    }
}
