/*
 * Shows the posts the user has sent, fetched from the share API, and lets each one be deleted or
 * archived through a chain of dialogs. Loading parses the JSON array into ArchivedPost objects,
 * then fetches any voice files not yet on disk one at a time before updateList builds the list.
 * Delete and archive stop the adapter, show the loader, remove the post from the shared sentPosts
 * list on a 200 and rebuild the list, then may show an interstitial ad. Each network call is kept
 * in a field so onDestroy can cancel it. Ads are skipped when the "premium" preference is set.
 */
package com.lantafen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adapter.PostsAdapter;

import api.ApiServices;

import app.util.AppUtils;

import app.dialog.ConfirmationDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.RecipientsInfoDialog;
import app.dialog.SentPostOptionsDialog;

import okhttp3.ResponseBody;

import model.ArchivedPost;
import model.Recipient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SentPostsActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayout loader, noDataAlert;
    /**
     * Null until the first successful load, then replaced by a new list on each load; delete and
     * archive remove entries from it and updateList rebuilds the adapter from it.
     */
    private List<ArchivedPost> sentPosts;
    private PostsAdapter adapter;
    private Call<JsonArray> postsCall;
    /**
     * Each new request overwrites its field, so onDestroy cancels only the latest call of each
     * kind.
     */
    private Call<ResponseBody> deleteCall, archiveCall, downloadCall;
    /**
     * Null until an ad loads, after a failed load, and right after one is shown, so
     * showInterstitialAd uses each loaded ad at most once.
     */
    private InterstitialAd interstitialAd;

    // Newest posts first
    private void sortById(List<ArchivedPost> posts) {
        // Comparing o2 to o1 gives descending order, e.g. ids 3, 7, 5 become 7, 5, 3; Long.compare
        // avoids the overflow a subtraction of longs cast to int could give.
        Collections.sort(posts, (o1, o2) -> Long.compare(o2.getId(), o1.getId()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_posts);

        recyclerView = findViewById(R.id.rv_sent_posts);
        noDataAlert = findViewById(R.id.no_data_alert);
        loader = findViewById(R.id.loader);

        findViewById(R.id.show_archived_posts).setOnClickListener(this::openArchivedPosts);

        // Also starts loading the interstitial, so one is usually ready by the time a delete or
        // archive finishes; for premium users neither ad is loaded.
        loadBannerAd();

        loadSentPosts();
    }

    @Override
    protected void onDestroy() {

        // Cancelling in-flight calls keeps their callbacks from touching views of a destroyed
        // activity; Retrofit reports a cancelled enqueued call to onFailure, which each handler
        // here returns from early.
        if (postsCall != null) {
            postsCall.cancel();
        }

        if (deleteCall != null) {
            deleteCall.cancel();
        }

        if (archiveCall != null) {
            archiveCall.cancel();
        }

        if (downloadCall != null) {
            downloadCall.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Does nothing before the first non-empty list is built, since adapter is still null then.
        stopAdapter();
        super.onPause();
    }

    private void openArchivedPosts(View view) {
        startActivity(new Intent(SentPostsActivity.this, ArchivedPostsActivity.class));
    }

    /**
     * Reached from the confirmation dialog built in showDeleteConfirm, after the options dialog.
     */
    private void onDeleteConfirmed(ArchivedPost post) {
        deletePost(post);
    }

    private void onArchiveConfirmed(ArchivedPost post) {
        archivePost(post);
    }

    private void archivePost(final ArchivedPost post) {

        // Stops the adapter first, because on success updateList replaces it with a new one.
        stopAdapter();

        showLoader();

        JsonObject data = new JsonObject();
        // The share is identified by its id inside a JSON body, while deletePost passes the id
        // straight to deleteShare.
        data.addProperty("share_id", post.getId());

        archiveCall = ApiServices.getShareApi().archiveShare(data);

        archiveCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Only exactly 200 counts as success; any other code except 401 falls to the error
                // branch.
                if (response.code() == 200) {
                    // A static flag on AppController, set after each successful archive or delete.
                    AppController.hasNewNotification = true;
                    sentPosts.remove(post);
                    updateList();
                    showInterstitialAd();
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    // Since sentPosts was not changed, re-showing the list that showLoader hid
                    // restores the view as it was.
                    loader.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    AppUtils.showDialog(SentPostsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A cancelled call comes from onDestroy, so no dialog is shown on a finishing
                // activity.
                if (call.isCanceled()) return;
                loader.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                AppUtils.showDialog(SentPostsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });

    }

    /**
     * Same flow and result handling as archivePost, differing only in the request it sends.
     */
    private void deletePost(final ArchivedPost post) {

        stopAdapter();

        showLoader();

        deleteCall = ApiServices.getShareApi().deleteShare(post.getId());

        deleteCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.code() == 200) {
                    AppController.hasNewNotification = true;
                    sentPosts.remove(post);
                    updateList();
                    showInterstitialAd();
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    loader.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    AppUtils.showDialog(SentPostsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) return;
                loader.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                AppUtils.showDialog(SentPostsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });

    }

    private void loadBannerAd() {

        // Premium users get neither ad: the container is hidden and returning here also skips
        // loadInterstitialAd.
        if (AppController.preferences.getBoolean("premium", false)) {
            findViewById(R.id.banner_ad_container).setVisibility(View.GONE);
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        ((AdView) findViewById(R.id.banner_ad)).loadAd(adRequest);

        loadInterstitialAd();
    }

    private void loadSentPosts() {

        showLoader();

        postsCall = ApiServices.getShareApi().getSentShares();

        postsCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                if (response.code() == 200) {

                    // Gson's toString of a JsonNull is the text null, so the checks below turn
                    // JSON null into Java null, where getAsString on a JsonNull would throw; a
                    // JSON string "null" prints with quotes and is kept.
                    JsonArray jsonPosts = response.body();
                    sentPosts = new ArrayList<>();
                    ArrayList<ArchivedPost> voicePosts = new ArrayList<>();

                    for (int i = 0; i < jsonPosts.size(); i++) {

                        JsonObject jsonPost = jsonPosts.get(i).getAsJsonObject();
                        ArchivedPost post = new ArchivedPost();
                        post.setId(jsonPost.get("id").getAsLong());
                        post.setText(jsonPost.get("text").toString().equals("null") ? null : jsonPost.get("text").getAsString());
                        post.setImage(jsonPost.get("image").toString().equals("null") ? null : jsonPost.get("image").getAsString());
                        post.setVoice(jsonPost.get("voice").toString().equals("null") ? null : jsonPost.get("voice").getAsString());
                        if (post.getVoice() != null) {
                            // Read only when a voice URL is present; downloadVoiceFiles compares
                            // it with the length of the file on disk.
                            post.setVoiceSize(jsonPost.get("voice_size").getAsInt());
                        }
                        post.setTime(jsonPost.get("time").getAsString());
                        post.setDirect(jsonPost.get("direct").getAsBoolean());

                        List<Recipient> recipients = new ArrayList<>();
                        JsonArray jsonRecipients = jsonPost.get("recipients").getAsJsonArray();
                        for (int j = 0; j < jsonRecipients.size(); j++) {
                            JsonObject row = jsonRecipients.get(j).getAsJsonObject();

                            recipients.add(new Recipient(row.get("id").getAsLong(),
                                    row.get("username").getAsString(),
                                    row.get("profile_picture").toString().equals("null") ? null : row.get("profile_picture").getAsString(),
                                    row.get("country_id").getAsInt(),
                                    row.get("status").getAsInt()));

                        }
                        post.setRecipients(recipients);

                        // voicePosts holds the same objects as sentPosts, so the download loop can
                        // shrink it without changing what is displayed.
                        if (post.getVoice() != null) {
                            voicePosts.add(post);
                        }

                        sentPosts.add(post);
                    }

                    // When there are voice posts, the list is shown once every voice file is on
                    // disk, or with the error when a download fails; otherwise it is shown at once.
                    if (!voicePosts.isEmpty()) {
                        downloadVoiceFiles(voicePosts);
                    } else {
                        updateList();
                    }

                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    // On a load error the list stays hidden as showLoader left it, and the full
                    // error dialog is shown.
                    loader.setVisibility(View.GONE);
                    AppUtils.showDialog(SentPostsActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                if (call.isCanceled()) return;
                loader.setVisibility(View.GONE);
                AppUtils.showDialog(SentPostsActivity.this, ConnectionErrorDialog.MODE_FULL);
            }
        });

    }

    // Downloads the voice files one after another, from the end of the list
    private void downloadVoiceFiles(final ArrayList<ArchivedPost> posts) {

        // An empty list means every voice file is on disk, so the list can be built.
        if (posts.isEmpty()) {
            updateList();
            return;
        }

        // Taking the last element lets remove(lastIndex) drop it without shifting the others: with
        // three voice posts the indexes taken are 2, 1, 0, then the empty list ends the chain.
        final int lastIndex = posts.size() - 1;
        final ArchivedPost post = posts.get(lastIndex);
        // The return value of mkdirs is not checked here.
        final File voices = new File(AppController.voicesPath);
        if (!voices.exists()) {
            voices.mkdirs();
        }

        // The file is named by post id plus .aac, the same path that the write below uses.
        File voice = new File(voices, post.getId() + ".aac");
        // SKIP FILES ALREADY DOWNLOADED COMPLETELY
        if (voice.exists() && voice.length() == post.getVoiceSize().intValue()) {
            posts.remove(lastIndex);
            downloadVoiceFiles(posts);
            return;
        }

        // Fetches the voice URL exactly as the server sent it.
        downloadCall = ApiServices.getInfoApi().fetchPageFromUrl(post.getVoice());

        downloadCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    // The path is built the same way as the voice File above, so the next load's
                    // length check finds this file.
                    boolean writtenToDisk = AppUtils.writeResponseToFile(response.body(), AppController.voicesPath + File.separator + post.getId() + ".aac");
                    if (writtenToDisk) {
                        posts.remove(lastIndex);
                        downloadVoiceFiles(posts);
                    } else {
                        // Any failure ends the chain, and the posts still in the list are not
                        // downloaded; the posts are shown under the error dialog.
                        updateList();
                        AppUtils.showDialog(SentPostsActivity.this, ConnectionErrorDialog.MODE_FULL);
                    }
                } else {
                    updateList();
                    AppUtils.showDialog(SentPostsActivity.this, ConnectionErrorDialog.MODE_FULL);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A cancelled download ends the chain without building the list.
                if (call.isCanceled()) return;
                updateList();
                AppUtils.showDialog(SentPostsActivity.this, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }


    /**
     * Tapping a post opens the options dialog, each option opens one of these confirmations, and
     * only confirming starts the request.
     */
    private void showDeleteConfirm(final ArchivedPost post) {
        new ConfirmationDialog()
                .withMessage(getString(R.string.delete_ask))
                .withConfirmListener(() -> onDeleteConfirmed(post))
                .showIn(this);
    }

    private void confirmArchive(final ArchivedPost post) {
        new ConfirmationDialog()
                .withMessage(getString(R.string.archive_ask))
                .withConfirmListener(() -> onArchiveConfirmed(post))
                .showIn(this);
    }

    private void showPostOptions(ArchivedPost post) {
        new SentPostOptionsDialog()
                .withDeleteListener(() -> showDeleteConfirm(post))
                .withArchiveListener(() -> confirmArchive(post))
                .showDialog(this);
    }

    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        // Loading is asynchronous; the callback fills or clears the interstitialAd field whenever
        // it finishes.
        InterstitialAd.load(this, AppController.interstitialAdId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
            }
        });
    }

    private void updateList() {

        // With no posts only the no-data alert is shown; the list stays hidden as showLoader left
        // it.
        if (sentPosts.size() == 0) {
            loader.setVisibility(View.GONE);
            noDataAlert.setVisibility(View.VISIBLE);
            return;
        }

        sortById(sentPosts);
        // A new adapter is made on every rebuild, so the click listener is attached again each
        // time.
        adapter = new PostsAdapter(this, sentPosts);
        adapter.setOnPostClickListener(this::showPostOptions);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        loader.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Runs after every non-empty rebuild, including those after delete and archive, unless the
        // preference below is set.
        showRecipientsInfoDialog();
    }

    private void showLoader() {
        // Hides both the list and the no-data alert so only the loader is visible while a request
        // runs.
        loader.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        noDataAlert.setVisibility(View.GONE);
    }

    private void stopAdapter() {
        if (adapter != null) {
            adapter.stopPlayback();
        }
    }

    private void showInterstitialAd() {

        if (AppController.preferences.getBoolean("premium", false)) {
            return;
        }

        // A shown ad is cleared and a fresh load started for the next action; with no ad ready
        // nothing is shown and a load is started instead.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd = null;
            loadInterstitialAd();
        } else {
            loadInterstitialAd();
        }

    }

    private void showRecipientsInfoDialog() {

        // The flag is only read here, so the dialog is shown each time until something sets it.
        if (AppController.preferences.getBoolean("recipients_info_dialog_is_displayed", false)) {
            return;
        }

        new RecipientsInfoDialog().showIn(this);

    }

}
