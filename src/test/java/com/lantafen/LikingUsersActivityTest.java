package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import model.UserProfile;
import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class LikingUsersActivityTest {

    private Phone.Account me;

    @Before
    public void signIn() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Phone.server();
        me = Phone.newAccount("liked", true, 83);
        Phone.signIn(me);
    }

    @Test
    public void likersNewestFirstAndARowOpensTheProfile() {
        Phone.Account first = Phone.newAccount("firstfan", false, 144);
        Phone.Account second = Phone.newAccount("secondfan", false, 157);
        JsonObject like = new JsonObject();
        like.addProperty("user_id", me.id);
        Phone.call(first, "POST", "https://chat.example/api/v1/like", like);
        Phone.call(second, "POST", "https://chat.example/api/v1/like", like);

        LikingUsersActivity activity = Robolectric.buildActivity(LikingUsersActivity.class, new Intent()).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_liking_users);
        Phone.waitUntil("the likers", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getChildCount());
        assertEquals(second.username, ((TextView) list.getChildAt(0).findViewById(R.id.username)).getText().toString());
        assertEquals("Netherlands", ((TextView) list.getChildAt(0).findViewById(R.id.country_name)).getText().toString());
        assertEquals(first.username, ((TextView) list.getChildAt(1).findViewById(R.id.username)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_ad_container).getVisibility());

        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowProfileActivity.class.getName(), started.getComponent().getClassName());
        UserProfile user = (UserProfile) started.getSerializableExtra("user");
        assertEquals(first.id, user.getId());
        assertEquals("Mexico", user.getCountryName());
    }
}
