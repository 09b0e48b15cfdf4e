/*
 * Tests the screen listing accounts that liked the signed-in user. After two likes it must show
 * both, newest first, with their country names and a banner ad. Tapping a row opens that account's
 * profile.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static support.Screens.text;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import model.UserProfile;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class LikingUsersActivityTest {

    private Phone.Account me;

    @Before
    public void signIn() {
        Phone.freshApp();
        me = Phone.newAccount("liked", true, 83);
        Phone.signIn(me);
    }

    @Test
    public void likersNewestFirstAndARowOpensTheProfile() {
        Phone.Account first = Phone.newAccount("firstfan", false, 144);
        Phone.Account second = Phone.newAccount("secondfan", false, 157);
        // The second like is made later, so that account must appear in row 0.
        Phone.call(first, "POST", Phone.V1 + "like", Phone.json("user_id", me.id));
        Phone.call(second, "POST", Phone.V1 + "like", Phone.json("user_id", me.id));

        LikingUsersActivity activity = Robolectric.buildActivity(LikingUsersActivity.class, new Intent()).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_liking_users);
        // The list turns visible only once loaded, so its child count is read after this wait.
        Phone.waitUntil("the likers", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getChildCount());
        assertEquals(second.username, text(list.getChildAt(0), R.id.username));
        assertEquals("Netherlands", text(list.getChildAt(0), R.id.country_name));
        assertEquals(first.username, text(list.getChildAt(1), R.id.username));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_ad_container).getVisibility());

        // Row 1 is the first fan; the profile intent's user extra carries that account's id and
        // country name.
        list.getChildAt(1).performClick();
        Intent started = Screens.started(activity, ShowProfileActivity.class);
        UserProfile user = (UserProfile) started.getSerializableExtra("user");
        assertEquals(first.id, user.getId());
        assertEquals("Mexico", user.getCountryName());
    }
}
