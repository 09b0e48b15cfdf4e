/*
 * Onboarding pager of four slides built from parallel resource arrays. A TabLayout serves only as
 * the position indicator, and the "get started" text changes colour with each slide. The page
 * callback is registered in onCreate and unregistered in onDestroy. onResume skips ahead to
 * MainActivity once a user_id is stored, so returning here after signing in does not leave the
 * user on the welcome pages.
 */
package com.lantafen;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.lantafen.app.AppController;

import java.util.ArrayList;
import java.util.List;

import adapter.WelcomeSlidesAdapter;

import model.WelcomeSlide;

public class WelcomeActivity extends BaseActivity {

    private ViewPager2 viewPager;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Resources resources = getResources();
        String[] titles = resources.getStringArray(R.array.welcome_titles);
        String[] descriptions = resources.getStringArray(R.array.welcome_descriptions);

        // These arrays are read by slide index 0 to 3. The string arrays need at least four
        // entries as well, or the slide loop goes out of bounds.
        int[] backgroundRes = new int[]{
                R.drawable.bg_welcome_slide_welcome,
                R.drawable.bg_welcome_slide_send_posts,
                R.drawable.bg_welcome_slide_chats,
                R.drawable.bg_welcome_slide_new_friends,
        };
        int[] symbolRes = new int[]{
                R.drawable.symbol_world,
                R.drawable.symbol_share_posts,
                R.drawable.symbol_chat,
                R.drawable.symbol_friends
        };
        int[] colors = new int[]{
                R.color.colorSoftRed,
                R.color.colorSlightlyDesaturatedMagenta,
                R.color.colorSoftBlue,
                R.color.colorVerySoftPink
        };

        TabLayout indicator = findViewById(R.id.indicator);
        TabLayout.Tab[] tabs = new TabLayout.Tab[]{
                indicator.newTab(),
                indicator.newTab(),
                indicator.newTab(),
                indicator.newTab()
        };
        indicator.addTab(tabs[0]);
        indicator.addTab(tabs[1]);
        indicator.addTab(tabs[2]);
        indicator.addTab(tabs[3]);
        viewPager = findViewById(R.id.vp_welcome);
        TextView getStartedText = findViewById(R.id.get_started_text);
        // While swiping, position is the leftmost visible page, so the indicator and text colour
        // follow the page being dragged from until the scroll passes halfway.
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                indicator.selectTab(tabs[position]);
                getStartedText.setTextColor(ContextCompat.getColor(WelcomeActivity.this,
                        colors[position]));
            }
        };

        // Disabling the indicator's touchable views keeps taps from selecting a tab that the pager
        // would not follow.
        for (View v : indicator.getTouchables()) {
            v.setEnabled(false);
        }

        viewPager.registerOnPageChangeCallback(pageChangeCallback);

        List<WelcomeSlide> slides = new ArrayList<>();
        // The count of 4 must match the tabs and resource arrays above.
        for (int i = 0; i < 4; i++) {
            slides.add(new WelcomeSlide(titles[i], descriptions[i], backgroundRes[i], symbolRes[i], colors[i]));
        }
        RecyclerView.Adapter<?> adapter = new WelcomeSlidesAdapter(slides);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        findViewById(R.id.get_started).setOnClickListener(v -> onGetStartedClicked(v));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the callback, which holds the indicator and text views, from firing
        // after destruction.
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A stored user_id means sign-in has completed, so this screen is replaced by
        // MainActivity.
        if (AppController.preferences.getLong("user_id", 0) != 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

    }

    private void onGetStartedClicked(View v) {
        startActivity(new Intent(this, StarterActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Closes the whole task instead of returning to an earlier screen.
        finishAffinity();
    }

}
