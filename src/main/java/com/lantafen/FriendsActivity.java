/*
 * Lists the user's friends from the friend API and lets the user open a friend's profile or end a
 * friendship after confirming. The initial load and the end-friendship call both return the full
 * friends array, which parseFriends turns into Friend objects, caches as ids plus a timestamp in
 * preferences, and hands to showFriends. Non-premium users get a banner and an interstitial; the
 * interstitial is shown after a successful removal and a new one is requested each time. Both
 * calls are kept in fields and cancelled in onDestroy, and their failure callbacks ignore
 * cancelled calls.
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
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import java.util.ArrayList;
import java.util.List;

import adapter.FriendsAdapter;
import api.ApiServices;
import app.dialog.ConfirmationDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.FriendOptionsDialog;
import model.Friend;
import model.UserProfile;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.util.AppUtils;

public class FriendsActivity extends BaseActivity {

    private LinearLayout loader;
    private LinearLayout noDataAlert;
    private RecyclerView recyclerView;
    /**
     * Rebuilt as a new list on every successful response and given to a new adapter, so an
     * existing adapter never sees its list change.
     */
    private List<Friend> friends;

    /**
     * Null until a load succeeds, and set back to null after each show or failed load;
     * showInterstitial checks it before use.
     */
    private InterstitialAd interstitialAd;

    private Call<JsonArray> friendsCall;
    private Call<JsonArray> endFriendshipCall;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_friends);
        loader = findViewById(R.id.loader);
        noDataAlert = findViewById(R.id.no_data_alert);
        recyclerView = findViewById(R.id.rv_friends);
        recyclerView.setHasFixedSize(true);

        loadAds();
        loadFriends();
    }

    @Override
    public void onDestroy() {

        if (friendsCall != null) {
            friendsCall.cancel();
        }

        if (endFriendshipCall != null) {
            endFriendshipCall.cancel();
        }

        super.onDestroy();
    }

    private void loadFriends() {
        showLoading();
        friendsCall = ApiServices.getFriendApi().getFriends();
        friendsCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                // 200 parses the body, 401 is passed to handleUnauthorized, and every other code
                // hides the loader and shows the full error dialog while the list stays hidden.
                if (response.code() == 200) {
                    parseFriends(response.body());
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    loader.setVisibility(View.GONE);
                    AppUtils.showDialog(FriendsActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                if (call.isCanceled()) return;
                loader.setVisibility(View.GONE);
                AppUtils.showDialog(FriendsActivity.this, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    private void loadAds() {

        // Premium users have the banner container hidden and no interstitial requested;
        // showInterstitial checks premium again before showing.
        if (AppController.preferences.getBoolean("premium", false)) {
            findViewById(R.id.banner_ad_container).setVisibility(View.GONE);
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = findViewById(R.id.banner_ad);
        adView.loadAd(adRequest);
        loadInterstitial();
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AppController.interstitialAdId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                interstitialAd = null;
            }
        });
    }

    private void parseFriends(JsonArray array) {
        friends = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            // A JSON null profile_picture prints as "null" and becomes a Java null, while a real
            // string such as a.jpg prints with quotes and is read with getAsString.
            friends.add(new Friend(object.get("user_id").getAsLong(),
                    object.get("username").getAsString(),
                    object.get("profile_picture").toString().equals("null") ? null : object.get("profile_picture").getAsString(),
                    object.get("country_id").getAsInt()));
        }

        List<Long> ids = new ArrayList<>();
        for (Friend friend : friends) {
            ids.add(friend.getUserId());
        }

        // Stored in List.toString form, so ids 12 and 40 give "[12, 40]", together with the
        // current time in milliseconds.
        AppController.preferences.edit()
                .putString("friend_ids", ids.toString())
                .putLong("last_friends_ids_check_timestamp", System.currentTimeMillis())
                .apply();

        showFriends();
    }

    private void showFriends() {

        // An empty array shows the no-data alert and leaves the list hidden.
        if (friends.size() == 0) {
            noDataAlert.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            return;
        }

        FriendsAdapter adapter = new FriendsAdapter(friends);
        recyclerView.setAdapter(adapter);
        adapter.setListener(friend -> {
            showFriendOptions(friend);
        });

        adapter.notifyDataSetChanged();
        loader.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void endFriendship(long userId) {

        // The list is hidden while the call runs; both error paths show it again so the old rows
        // stay usable.
        recyclerView.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);

        endFriendshipCall = ApiServices.getFriendApi().endFriendship(userId);
        endFriendshipCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {

                // The response carries the remaining friends, so success reuses parseFriends to
                // refresh both the list and the stored ids.
                if (response.code() == 200) {
                    parseFriends(response.body());
                    showInterstitial();
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                    AppUtils.showDialog(FriendsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }

            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                if (call.isCanceled()) return;
                recyclerView.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                AppUtils.showDialog(FriendsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    private void showLoading() {
        loader.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        noDataAlert.setVisibility(View.GONE);
    }

    private void showFriendOptions(Friend friend) {
        new FriendOptionsDialog()
                .withListener(new FriendOptionsDialog.FriendOptionsListener() {
                    @Override
                    public void onShowProfile() {
                        openProfile(friend);
                    }

                    @Override
                    public void onRemoveFriendship() {
                        // Removal asks for a second confirmation before endFriendship runs.
                        new ConfirmationDialog()
                                .withMessage(getString(R.string.end_friendship_ask))
                                .withConfirmListener(() -> removeFriendship(friend))
                                .showIn(FriendsActivity.this);
                    }
                }).showDialog(this);
    }

    private void showInterstitial() {

        if (AppController.preferences.getBoolean("premium", false)) {
            return;
        }

        // A shown ad is dropped and the next one requested; if none was ready, a load starts so a
        // later removal may have one.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd = null;
            loadInterstitial();
        } else {
            loadInterstitial();
        }
    }

    private void removeFriendship(Friend friend) {
        endFriendship(friend.getUserId());
    }

    private void openProfile(Friend friend) {
        Bundle bundle = new Bundle();
        UserProfile user = new UserProfile();
        user.setId(friend.getUserId());
        user.setUsername(friend.getUsername());
        user.setProfilePicture(friend.getProfilePicture());
        user.setGender(friend.getGender());
        user.setCountryId(friend.getCountryId());

        // The profile goes to ShowProfileActivity as a Serializable extra under the key "user",
        // with only id, username, picture, gender and country set.
        bundle.putSerializable("user", user);
        Intent intent = new Intent(this, ShowProfileActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
