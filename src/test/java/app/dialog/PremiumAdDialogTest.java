package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.lantafen.FiltersActivity;
import com.lantafen.PremiumSubscriptionActivity;
import com.lantafen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class PremiumAdDialogTest {

    @Test
    public void opensOnTheCallersSlideAndDetailsLeadToTheSubscription() {
        FiltersActivity activity = Robolectric.buildActivity(FiltersActivity.class).setup().get();
        activity.findViewById(R.id.selected_countries).performClick();
        Phone.waitUntil("the premium offer", () -> activity.getSupportFragmentManager().findFragmentByTag("PremiumAdDialog") != null);
        PremiumAdDialog dialog = (PremiumAdDialog) activity.getSupportFragmentManager().findFragmentByTag("PremiumAdDialog");
        View view = dialog.requireView();
        ViewPager2 pager = view.findViewById(R.id.vp_premium_ad);
        String[] descriptions = activity.getResources().getStringArray(R.array.premium_ad_descriptions);
        assertEquals(descriptions.length, pager.getAdapter().getItemCount());
        assertEquals(3, pager.getCurrentItem());
        TabLayout indicator = view.findViewById(R.id.indicator);
        assertEquals(7, indicator.getTabCount());

        RecyclerView slides = (RecyclerView) pager.getChildAt(0);
        slides.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        slides.layout(0, 0, 1080, 1080);
        View slide = slides.findViewHolderForAdapterPosition(3).itemView;
        assertEquals(descriptions[3], ((TextView) slide.findViewById(R.id.description)).getText().toString());
        assertEquals(3, indicator.getSelectedTabPosition());

        view.findViewById(R.id.details).performClick();
        Phone.waitUntil("the offer closed", () -> activity.getSupportFragmentManager().findFragmentByTag("PremiumAdDialog") == null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumSubscriptionActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
