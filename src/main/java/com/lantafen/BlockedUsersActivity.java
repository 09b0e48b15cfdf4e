/*
 * Lists the accounts the user has blocked and lets one be unblocked through an options dialog,
 * with banner and interstitial ads for non-premium users. loadBlockedUsers and unblockUser both
 * receive the blocked list as a JSON array and hand it to parseBlockedUsers, which rebuilds
 * blockedUsers and redraws through showBlockedUsers. Both pending calls are held in fields so
 * onDestroy can cancel them, and each onFailure ignores cancelled calls so the views are left
 * alone.
 */
package com.lantafen;

import android.content.SharedPreferences;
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
import java.util.Objects;

import adapter.BlockedUsersAdapter;
import api.ApiServices;
import app.dialog.BlockedUserOptionsDialog;
import app.dialog.ConnectionErrorDialog;
import model.BlockedUser;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.util.AppUtils;

public class BlockedUsersActivity extends BaseActivity {

    /**
     * Replaced wholesale on every parse and never edited in place.
     */
    private List<BlockedUser> blockedUsers;
    private LinearLayout loader;
    private LinearLayout noDataAlert;
    private RecyclerView recyclerView;

    private Call<JsonArray> loadCall;
    /**
     * Typed like loadCall because its reply is parsed as the blocked list as it stands after the
     * change.
     */
    private Call<JsonArray> unblockCall;

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);
        loader = findViewById(R.id.loader);
        noDataAlert = findViewById(R.id.no_data_alert);
        recyclerView = findViewById(R.id.rv_blocked_users);
        // Changes in the items do not alter the RecyclerView's own size, so it need not be
        // measured again on each update.
        recyclerView.setHasFixedSize(true);
        loadBannerAd();
        loadBlockedUsers();
    }

    @Override
    protected void onDestroy() {
        if (loadCall != null)
            loadCall.cancel();
        if (unblockCall != null)
            unblockCall.cancel();
        super.onDestroy();
    }

    private void loadBlockedUsers() {
        loadCall = ApiServices.getAccountApi().getBlockedUsers();
        loadCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                if (call.isCanceled()) return;
                loader.setVisibility(View.GONE);
                AppUtils.showDialog(BlockedUsersActivity.this, ConnectionErrorDialog.MODE_FULL);
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // Only 200 is success; 401 logs out through BaseActivity and any other code shows
                // the connection error.
                if (response.code() == 200) {
                    JsonArray responseJson = response.body();
                    // A 200 whose body is null throws a NullPointerException here instead of
                    // showing an empty list.
                    Objects.requireNonNull(responseJson);
                    parseBlockedUsers(responseJson);
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    loader.setVisibility(View.GONE);
                    AppUtils.showDialog(BlockedUsersActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
            }
        });
    }

    private void loadBannerAd() {
        SharedPreferences preferences = AppController.preferences;
        // Premium users get no banner and no interstitial is preloaded, so interstitialAd stays
        // null for them.
        if (preferences.getBoolean("premium", false)) {
            findViewById(R.id.banner_ad_container).setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView adMob = findViewById(R.id.banner_ad);
            adMob.loadAd(adRequest);
            loadInterstitialAd();
        }
    }

    private void onUnblockConfirmed(BlockedUser blockedUser) {
        unblockUser(blockedUser);
    }

    private void confirmUnblock(BlockedUser blockedUser) {
        // The dialog's listener is the only path to unblockUser, so a tap on a row alone unblocks
        // nothing.
        new BlockedUserOptionsDialog().withListener(() -> onUnblockConfirmed(blockedUser)).showIn(this);
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AppController.interstitialAdId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                BlockedUsersActivity.this.interstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                BlockedUsersActivity.this.interstitialAd = null;
            }
        });
    }

    private void parseBlockedUsers(JsonArray responseJson) {
        blockedUsers = new ArrayList<>();
        for (int i = 0; i < responseJson.size(); i++) {
            JsonObject userJson = responseJson.get(i).getAsJsonObject();
            // Gson prints a JSON null as the bare text null and a string with quotes, so only a
            // real null profile_picture becomes a Java null.
            blockedUsers.add(new BlockedUser(
                    userJson.get("id").getAsLong(),
                    userJson.get("username").getAsString(),
                    userJson.get("profile_picture").toString().equals("null") ? null : userJson.get("profile_picture").getAsString(),
                    userJson.get("country_id").getAsInt()));
        }
        showBlockedUsers();
    }

    private void showBlockedUsers() {
        // After the last user is unblocked this shows the no-data alert, while the list view stays
        // hidden from unblockUser.
        if (blockedUsers.size() == 0) {
            noDataAlert.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
        } else {
            // A new adapter per parse; notifyItemRangeChanged covers every row of the new list.
            BlockedUsersAdapter adapter = new BlockedUsersAdapter(blockedUsers);
            adapter.setOnItemClickListener(blockedUser -> confirmUnblock(blockedUser));
            recyclerView.setAdapter(adapter);
            adapter.notifyItemRangeChanged(0, blockedUsers.size());
            loader.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showInterstitialAd() {
        SharedPreferences preferences = AppController.preferences;
        if (preferences.getBoolean("premium", false))
            return;
        // A ready ad is shown once and cleared, and another is requested in either case.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd = null;
            loadInterstitialAd();
        } else
            loadInterstitialAd();
    }

    private void unblockUser(BlockedUser blockedUser) {
        // The list is hidden during the request; the failure paths below show it again unchanged.
        recyclerView.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        unblockCall = ApiServices.getAccountApi().unblockUser(blockedUser.getId());
        unblockCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                if (call.isCanceled()) return;
                loader.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                AppUtils.showDialog(BlockedUsersActivity.this, ConnectionErrorDialog.MODE_FULL);
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.code() == 200) {
                    JsonArray responseJson = response.body();
                    Objects.requireNonNull(responseJson);
                    // The reply replaces the whole list, so the unblocked user disappears without
                    // a second request, and the interstitial follows the redraw.
                    parseBlockedUsers(responseJson);
                    showInterstitialAd();
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    loader.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    AppUtils.showDialog(BlockedUsersActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
            }
        });
    }

}
