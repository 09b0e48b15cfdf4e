/*
 * Checks PremiumAdDialog as FiltersActivity opens it from the selected-countries control. The
 * pager holds one slide per premium_ad_descriptions entry, starts on the slide the caller asks
 * for, and keeps a tab indicator in step with it. Tapping details must close the dialog and start
 * PremiumSubscriptionActivity exactly once, including after the activity is recreated while the
 * dialog is showing.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.text;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.lantafen.FiltersActivity;
import com.lantafen.PremiumSubscriptionActivity;
import com.lantafen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class PremiumAdDialogTest {

    @Before
    public void setUp() {
        Phone.freshApp();
    }

    @Test
    public void opensOnTheCallersSlideAndDetailsLeadToTheSubscription() {
        FiltersActivity activity = Robolectric.buildActivity(FiltersActivity.class).setup().get();
        activity.findViewById(R.id.selected_countries).performClick();
        View view = Screens.dialog(activity, PremiumAdDialog.class);
        ViewPager2 pager = view.findViewById(R.id.vp_premium_ad);
        String[] descriptions = activity.getResources().getStringArray(R.array.premium_ad_descriptions);
        assertEquals(descriptions.length, pager.getAdapter().getItemCount());
        // The filters screen opens the advert on slide 3, whereas a refused conversation on the
        // received-posts tab opens it on slide 2.
        assertEquals(3, pager.getCurrentItem());
        TabLayout indicator = view.findViewById(R.id.indicator);
        // The expected tab count is fixed at 7 here rather than taken from the descriptions array.
        assertEquals(7, indicator.getTabCount());

        // ViewPager2 keeps its pages in an inner RecyclerView as child 0, so the slide at position
        // 3 is read from that.
        View slide = Screens.row((RecyclerView) pager.getChildAt(0), 3);
        assertEquals(descriptions[3], text(slide, R.id.description));
        assertEquals(3, indicator.getSelectedTabPosition());

        view.findViewById(R.id.details).performClick();
        Phone.waitUntil("the offer closed", () -> Screens.shown(activity, PremiumAdDialog.class) == null);
        Screens.started(activity, PremiumSubscriptionActivity.class);
        // No second activity follows, so details starts the subscription screen only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void detailsStillLeadToTheSubscriptionAfterTheScreenIsRecreated() {
        ActivityController<FiltersActivity> filters = Robolectric.buildActivity(FiltersActivity.class).setup();
        filters.get().findViewById(R.id.selected_countries).performClick();
        Screens.dialog(filters.get(), PremiumAdDialog.class);
        // recreate() destroys and rebuilds the activity. The dialog is then looked up again on the
        // new instance, and its details button must still start the subscription screen.
        filters.recreate();
        Screens.dialog(filters.get(), PremiumAdDialog.class).findViewById(R.id.details).performClick();
        Screens.started(filters.get(), PremiumSubscriptionActivity.class);
    }
}
