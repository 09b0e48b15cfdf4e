/*
 * Presents a swipeable pager of premium slides, each pairing a description string from resources
 * with an icon. A tab strip serves only as the page indicator. A callback registered on the pager
 * in onCreateView selects the matching tab as pages scroll, and onDestroy unregisters it. Details
 * dismisses and opens the subscription screen; close only dismisses. withInitialPage chooses the
 * first slide shown.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.lantafen.PremiumSubscriptionActivity;
import com.lantafen.R;
import adapter.PremiumAdSlidesAdapter;

import java.util.ArrayList;
import java.util.List;

import model.PremiumAdItem;
import ui.DialogStyler;

public class PremiumAdDialog extends DialogFragment {
    private Activity activity;
    private ViewPager2 pager;
    private ViewPager2.OnPageChangeCallback pageListener;
    /**
     * Index of the slide shown first; it stays 0 unless withInitialPage sets another value.
     */
    private int initialPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_premium_ad, container, false);
        // Taken again here, as a dialog recreated by the system was never given it by showIn.
        activity = requireActivity();

        view.findViewById(R.id.details).setOnClickListener(this::onDetailsClicked);
        view.findViewById(R.id.close).setOnClickListener(this::onCloseClicked);

        pager = view.findViewById(R.id.vp_premium_ad);

        TabLayout indicator = view.findViewById(R.id.indicator);

        String[] descriptions = getResources().getStringArray(R.array.premium_ad_descriptions);
        // Icons pair with descriptions by index, so the description array can hold at most these
        // seven entries.
        int[] iconResIds = new int[]{
                R.drawable.icon_no_ads, R.drawable.icon_friends, R.drawable.icon_chat_bubble, R.drawable.icon_filters,
                R.drawable.icon_send2, R.drawable.icon_email, R.drawable.icon_heart,
        };

        // There is one indicator tab per slide. The tab count must cover every page position, or
        // selectTab would be handed an index outside this array.
        TabLayout.Tab[] tabs = new TabLayout.Tab[]{
                indicator.newTab(),
                indicator.newTab(),
                indicator.newTab(),
                indicator.newTab(),
                indicator.newTab(),
                indicator.newTab(),
                indicator.newTab(),
        };
        indicator.addTab(tabs[0]);
        indicator.addTab(tabs[1]);
        indicator.addTab(tabs[2]);
        indicator.addTab(tabs[3]);
        indicator.addTab(tabs[4]);
        indicator.addTab(tabs[5]);
        indicator.addTab(tabs[6]);

        pageListener = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // position is the index of the first page currently displayed. So while swiping
                // forward from slide 2 to slide 3, tab 2 stays selected until slide 3 fills the
                // pager.
                indicator.selectTab(tabs[position]);
            }
        };

        // The indicator only follows the pager and is not clickable itself
        for (View child : indicator.getTouchables()) {
            child.setEnabled(false);
        }

        pager.registerOnPageChangeCallback(pageListener);

        List<PremiumAdItem> premiumAdItemList = new ArrayList<>();
        // Builds one item per description; the same index i picks the icon from iconResIds.
        for (int i = 0; i < descriptions.length; ++i) {
            premiumAdItemList.add(new PremiumAdItem(descriptions[i], iconResIds[i]));
        }

        PremiumAdSlidesAdapter adapter = new PremiumAdSlidesAdapter(premiumAdItemList);
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Set after the adapter is attached, so the requested slide already exists in the pager.
        pager.setCurrentItem(this.initialPage);

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    @Override
    public void onDestroy() {
        // Removes the callback added in onCreateView, so the pager no longer holds the indicator
        // and the tabs it refers to.
        pager.unregisterOnPageChangeCallback(pageListener);
        super.onDestroy();
    }

    private void onDetailsClicked(View v) {
        dismiss();
        startActivity(new Intent(activity, PremiumSubscriptionActivity.class));
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    public void showIn(FragmentActivity activity) {
        this.activity = activity;
        show(activity.getSupportFragmentManager(), "PremiumAdDialog");
    }

    /**
     * The value is read only when the view is created, so this must be called before showIn.
     */
    public PremiumAdDialog withInitialPage(int page) {
        this.initialPage = page;
        return this;
    }
}
