/*
 * Loads the users who liked the current user from the like API and lists them, each row opening
 * that user's profile. A 200 response is parsed into LikeUser objects and rendered by showLikers,
 * which shows the no-data alert when the array is empty. A 401 is passed to handleUnauthorized,
 * and any other code or a transport failure hides the loader and shows the full error dialog.
 * Non-premium users also get a banner ad, and the request is cancelled in onDestroy.
 */
package com.lantafen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import java.util.ArrayList;
import java.util.List;

import adapter.LikeUsersAdapter;
import api.ApiServices;
import app.dialog.ConnectionErrorDialog;
import model.LikeUser;
import model.UserProfile;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.util.AppUtils;

public class LikingUsersActivity extends BaseActivity {

    private LinearLayout loader;
    private LinearLayout noDataAlert;
    private RecyclerView recyclerView;
    private List<LikeUser> likers;
    /**
     * Kept so onDestroy can cancel the request.
     */
    private Call<JsonArray> call;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_liking_users);
        loader = findViewById(R.id.loader);
        noDataAlert = findViewById(R.id.no_data_alert);
        recyclerView = findViewById(R.id.rv_liking_users);
        recyclerView.setHasFixedSize(true);

        loadBannerAd();
        loadLikingUsers();
    }

    @Override
    protected void onDestroy() {

        if (call != null) {
            call.cancel();
        }

        super.onDestroy();
    }

    private void loadLikingUsers() {
        call = ApiServices.getLikeApi().getLikingUsers();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                if (response.code() == 200) {

                    JsonArray array = response.body();
                    // A new list is built for each successful response, in server order.
                    likers = new ArrayList<>();
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject object = array.get(i).getAsJsonObject();
                        // A JSON null profile_picture prints as "null" and is stored as a Java
                        // null; any real value is read as a string.
                        likers.add(new LikeUser(object.get("user_id").getAsLong(),
                                object.get("username").getAsString(),
                                object.get("profile_picture").toString().equals("null") ? null : object.get("profile_picture").getAsString(),
                                object.get("country_id").getAsInt()));
                    }

                    showLikers();

                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    loader.setVisibility(View.GONE);
                    AppUtils.showDialog(LikingUsersActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                loader.setVisibility(View.GONE);
                AppUtils.showDialog(LikingUsersActivity.this, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    private void loadBannerAd() {

        // Premium users have the banner container hidden and no ad requested.
        if (AppController.preferences.getBoolean("premium", false)) {
            findViewById(R.id.banner_ad_container).setVisibility(View.GONE);
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = findViewById(R.id.banner_ad);
        adView.loadAd(adRequest);
    }

    private void openProfile(LikeUser liker) {
        Bundle bundle = new Bundle();
        UserProfile user = new UserProfile();
        user.setId(liker.getUserId());
        user.setUsername(liker.getUsername());
        user.setProfilePicture(liker.getProfilePicture());
        user.setGender(liker.getGender());
        user.setCountryId(liker.getCountryId());

        // The profile goes to ShowProfileActivity as a Serializable extra under the key "user",
        // built from the row's id, username, picture, gender and country.
        bundle.putSerializable("user", user);
        Intent intent = new Intent(this, ShowProfileActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showLikers() {

        // An empty array shows the no-data alert and keeps the list hidden.
        if (likers.size() == 0) {
            noDataAlert.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            return;
        }

        LikeUsersAdapter adapter = new LikeUsersAdapter(likers);
        adapter.setListener(liker -> {
            openProfile(liker);
        });

        recyclerView.setAdapter(adapter);
        // The adapter is new, so the range covers every row from 0 up to likers.size().
        adapter.notifyItemRangeChanged(0, likers.size());
        loader.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

    }
}
