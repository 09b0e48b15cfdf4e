/*
 * Lets the user spend tokens on a gift for another user's profile. onCreate starts loading the
 * gift catalogue and a rewarded ad; when gifts arrive they are sorted by price, shown, and only
 * then is the token balance loaded. Choosing a gift checks the local balance, asks for
 * confirmation and posts the gift to the server, subtracting its price locally on success. The
 * balance is reloaded on an UpdateEvent, or on resume when the static needsRefresh flag is set,
 * and leaving returns to the target user's profile.
 */
package com.lantafen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;
import com.lantafen.views.BlackProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adapter.GiftAdapter;

import api.ApiServices;

import app.util.AppUtils;

import app.dialog.LoadingDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.ConnectionErrorDialog;

import org.greenrobot.eventbus.EventBus;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.ThreadMode;

import model.Gift;
import model.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import event.UpdateEvent;

public class SendGiftActivity extends BaseActivity {
    /**
     * Static flag that any code can set; onResume reloads tokens when it is true, and a token load
     * that gets a 200 clears it.
     */
    public static boolean needsRefresh;

    private RecyclerView giftsList;
    private LinearLayout loader;
    private TextView tokensText;
    /**
     * Both request handles are kept so onDestroy can cancel calls still in flight.
     */
    private Call<JsonObject> tokensCall;
    private Call<JsonArray> giftsCall;
    /**
     * Local copy of the server balance: gift selection compares against it, and a successful send
     * subtracts the price without refetching.
     */
    private int tokens = 0;
    /**
     * Current user's id from preferences, 0 if absent, passed to the rewarded ad as its
     * server-side verification user id.
     */
    private long userId;
    /**
     * Ad ready to show, or null when loading failed, after dismissal or after a reward was earned;
     * showRewardedAd checks it before showing.
     */
    private RewardedAd rewardedAd;
    private BlackProgressBar tokensProgress;
    private LinearLayout watchAdContainer;
    private BlackProgressBar adProgress;
    private List<Gift> gifts;
    private UserProfile targetUser;

    private final LoadingDialog loadingDialog = LoadingDialog.newInstance();

    /**
     * Hides the list and count behind progress views while the balance loads. Any HTTP response
     * restores the views, even after an error dialog; a transport failure only shows the dialog
     * and leaves the loaders visible.
     */
    private void loadTokens() {
        loader.setVisibility(View.VISIBLE);
        giftsList.setVisibility(View.GONE);
        tokensText.setVisibility(View.GONE);
        tokensProgress.setVisibility(View.VISIBLE);
        findViewById(R.id.buy_and_watch_ad_container).setVisibility(View.GONE);
        tokensCall = ApiServices.getUserStatusApi().getTokens();
        tokensCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    JsonObject jsonObject = response.body();
                    tokens = jsonObject.get("tokens").getAsInt();
                    tokensText.setText(String.valueOf(tokens));
                    needsRefresh = false;
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    AppUtils.showDialog(SendGiftActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
                loader.setVisibility(View.GONE);
                giftsList.setVisibility(View.VISIBLE);
                tokensProgress.setVisibility(View.GONE);
                tokensText.setVisibility(View.VISIBLE);
                findViewById(R.id.buy_and_watch_ad_container).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtils.showDialog(SendGiftActivity.this, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    /**
     * A 200 builds the gift list and continues into showGifts. A 401 goes to handleUnauthorized
     * and leaves the loader as it is, while other codes and failures hide it and show the error
     * dialog.
     */
    private void loadGifts() {
        giftsCall = ApiServices.getGiftApi().getGifts();
        giftsCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                loader.setVisibility(View.GONE);
                AppUtils.showDialog(SendGiftActivity.this, ConnectionErrorDialog.MODE_FULL);
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.code() == 200) {
                    JsonArray jsonArray = response.body();
                    // Anonymous ArrayList subclass filled in its initializer, one Gift per element
                    // in server order. The image path joins the id and file name, e.g. id 7 and
                    // image a.png give /uploads/gift/image/7/a.png.
                    gifts = new ArrayList<Gift>() {{
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject gift = jsonArray.get(i).getAsJsonObject();
                            add(new Gift(
                                    gift.get("id").getAsLong(),
                                    "/uploads/gift/image/" + gift.get("id").getAsString() + "/" + gift.get("image").getAsString(),
                                    gift.get("price").getAsInt()));
                        }
                    }};
                    showGifts();
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    loader.setVisibility(View.GONE);
                    AppUtils.showDialog(SendGiftActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
            }
        });
    }

    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        ServerSideVerificationOptions serverSideVerificationOptions = new ServerSideVerificationOptions.Builder()
                .setUserId(String.valueOf(userId))
                .build();

        // The watch-ad button is revealed whether loading succeeds or fails; tapping it with no ad
        // shows a message instead.
        RewardedAd.load(this, AppController.rewardedAdId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;

                // Server-side verification options carry userId with any reward this ad grants.
                rewardedAd.setServerSideVerificationOptions(serverSideVerificationOptions);
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // A rewarded ad is single-use, so the reference is dropped once dismissed;
                        // no replacement is loaded here.
                        rewardedAd = null;
                    }
                });

                watchAdContainer.setVisibility(View.VISIBLE);
                adProgress.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                rewardedAd = null;
                watchAdContainer.setVisibility(View.VISIBLE);
                adProgress.setVisibility(View.GONE);
            }
        });
    }

    private void onGiftSelected(Gift gift) {
        // Local check only; a stale balance is caught by the server's 403 on send.
        if (tokens < gift.getPrice()) {
            showNotEnoughTokens();
        } else {
            new ConfirmationDialog()
                    .withMessage(getString(R.string.send_ask))
                    .withConfirmListener(() -> onGiftConfirmed(gift))
                    .showIn(this);
        }
    }

    /**
     * Tokens are not added locally; the message tells the user they will be added, and the balance
     * shows them on a later reload.
     */
    private void onRewardEarned(RewardItem rewardItem) {
        rewardedAd = null;
        showToastMessage(getString(R.string.tokens_will_be_added));
    }

    /**
     * Sorting before the adapter is created gives ascending price order; the token load is chained
     * here, so the main loader stays up until the balance request answers.
     */
    private void showGifts() {
        sortGifts(gifts);
        GiftAdapter giftAdapter = new GiftAdapter(gifts);
        giftAdapter.setListener(this::onGiftSelected);
        giftsList.setAdapter(giftAdapter);
        giftAdapter.notifyItemRangeChanged(0, gifts.size());
        loadTokens();
    }

    /**
     * A loading dialog covers the request carrying the gift id and target user id, and it is
     * dismissed on every response and failure.
     */
    private void sendGift(Gift gift) {
        loadingDialog.showDialog(this);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("giftId", gift.getId());
        jsonObject.addProperty("target_user_id", targetUser.getId());
        ApiServices.getGiftApi().sendGift(jsonObject).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(SendGiftActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingDialog.dismissAllowingStateLoss();
                if (response.code() == 200) {
                    showMessageById(R.string.gift_sent_successfully);
                    // The balance drops by the gift price locally, e.g. 50 tokens and a 20-token
                    // gift show 30.
                    tokens -= gift.getPrice();
                    tokensText.setText(String.valueOf(tokens));
                } else if (response.code() == 403) {
                    showNotEnoughTokens();
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    AppUtils.showDialog(SendGiftActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }
        });
    }

    private void showRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd.show(this, this::onRewardEarned);
        } else {
            showMessageDialog(getString(R.string.no_ads_at_the_moment));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", targetUser);
        Intent userProfileIntent = new Intent(SendGiftActivity.this, ShowProfileActivity.class);
        userProfileIntent.putExtras(bundle);
        startActivity(userProfileIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_gift);
        giftsList = findViewById(R.id.rv_gifts);
        giftsList.setHasFixedSize(true);
        loader = findViewById(R.id.loader);
        tokensText = findViewById(R.id.tokens);
        tokensProgress = findViewById(R.id.tokens_progress);
        watchAdContainer = findViewById(R.id.watch_ad);
        adProgress = findViewById(R.id.watch_ad_progress);
        userId = AppController.preferences.getLong("user_id", 0);
        // Target user passed by the caller as a serializable extra, used both for sending and for
        // returning to the profile.
        targetUser = (UserProfile) getIntent().getSerializableExtra("user");
        findViewById(R.id.buy_tokens).setOnClickListener(this::openBuyTokens);
        watchAdContainer.setOnClickListener(this::onWatchAdClicked);
        findViewById(R.id.back).setOnClickListener(this::onBackClicked);
        loadGifts();
        loadRewardedAd();
        // Registered here and unregistered in onDestroy, so UpdateEvent reaches onEvent for the
        // activity's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (tokensCall != null) {
            tokensCall.cancel();
        }
        if (giftsCall != null) {
            giftsCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            loadTokens();
        }
    }

    /**
     * Delivered on the main thread because loadTokens changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateEvent event) {
        loadTokens();
    }

    private void openBuyTokens(View view) {
        startActivity(new Intent(this, BuyTokensActivity.class));
    }

    private void onWatchAdClicked(View view) {
        showRewardedAd();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onGiftConfirmed(Gift gift) {
        sendGift(gift);
    }

    /**
     * Ascending by price; Integer.compare gives the sign without subtracting.
     */
    private static int compareGiftPrice(Gift gift1, Gift gift2) {
        return Integer.compare(gift1.getPrice(), gift2.getPrice());
    }

    private void showNotEnoughTokens() {
        showMessageById(R.string.not_enough_token);
    }

    /**
     * Sorts the given list in place, so the field itself is reordered.
     */
    private void sortGifts(List<Gift> list) {
        Collections.sort(list, SendGiftActivity::compareGiftPrice);
    }
}
