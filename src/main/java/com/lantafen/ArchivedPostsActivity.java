/*
 * Lists the user's archived posts from the share API and lets a post be deleted through an options
 * menu and a confirmation dialog, with banner and interstitial ads for non-premium users.
 * loadPosts parses the JSON into archivedPosts, downloadVoices then fetches missing voice files
 * one at a time, and showPosts sorts the list and binds a new PostsAdapter. Deleting runs
 * showPostMenu, confirmDelete, deletePost and deletePostRemote, which on success drops the post
 * locally and redraws through showPosts. The three pending Retrofit calls are kept in fields so
 * onDestroy can cancel them, and each onFailure returns early on a cancelled call so it does not
 * touch the views.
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adapter.PostsAdapter;
import api.ApiServices;
import app.dialog.ConfirmationDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.SentPostOptionsDialog;
import model.ArchivedPost;
import model.Recipient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.util.AppUtils;

public class ArchivedPostsActivity extends BaseActivity {

    /**
     * Holds every parsed post, with or without a voice; built in loadPosts, shrunk by
     * deletePostRemote and sorted in place by showPosts.
     */
    private List<ArchivedPost> archivedPosts;
    private LinearLayout loader;
    private LinearLayout noDataAlert;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every non-empty showPosts call and null until then, which is
     * why stopPlayback checks it.
     */
    private PostsAdapter adapter;

    /**
     * The preloaded interstitial, or null when none is ready; set by the load callback and cleared
     * once shown.
     */
    private InterstitialAd interstitialAd;

    /**
     * Each call is kept only so onDestroy can cancel it; downloadCall is overwritten for each
     * voice, so only the latest download is cancelled.
     */
    private Call<JsonArray> postsCall;
    private Call<ResponseBody> deleteCall;
    private Call<ResponseBody> downloadCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archived_posts);
        recyclerView = findViewById(R.id.rv_archived_posts);
        noDataAlert = findViewById(R.id.no_data_alert);
        loader = findViewById(R.id.loader);
        loadBannerAd();
        loadPosts();
    }

    @Override
    protected void onDestroy() {
        if (postsCall != null)
            postsCall.cancel();
        if (deleteCall != null)
            deleteCall.cancel();
        if (downloadCall != null)
            downloadCall.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops any voice the adapter is playing before the activity leaves the foreground.
        stopPlayback();
        super.onPause();
    }

    private void loadPosts() {
        showLoader();
        postsCall = ApiServices.getShareApi().getArchivedPosts();
        postsCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                if (call.isCanceled()) return;
                loader.setVisibility(View.GONE);
                AppUtils.showDialog(ArchivedPostsActivity.this, ConnectionErrorDialog.MODE_FULL);
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // Only a 200 counts as success; 401 signs the user out through BaseActivity, and
                // any other code hides the loader and shows the connection error.
                if (response.code() == 200) {
                    JsonArray postsJson = response.body();
                    archivedPosts = new ArrayList<>();
                    ArrayList<ArchivedPost> remainingPosts = new ArrayList<>();
                    for (int i = 0; i < postsJson.size(); i++) {
                        JsonObject postJson = postsJson.get(i).getAsJsonObject();
                        ArchivedPost post = new ArchivedPost();
                        post.setId(postJson.get("id").getAsLong());
                        // Gson renders a JSON null as the bare text null but a JSON string with
                        // quotes, so only a real null field becomes a Java null here; getAsString
                        // on a JSON null would throw instead.
                        post.setText(postJson.get("text").toString().equals("null") ? null : postJson.get("text").getAsString());
                        post.setImage(postJson.get("image").toString().equals("null") ? null : postJson.get("image").getAsString());
                        post.setVoice(postJson.get("voice").toString().equals("null") ? null : postJson.get("voice").getAsString());
                        // voice_size is read only for posts that have a voice, and is later
                        // compared with the byte length of the cached file.
                        if (post.getVoice() != null)
                            post.setVoiceSize(postJson.get("voice_size").getAsInt());
                        post.setTime(postJson.get("time").getAsString());
                        post.setDirect(postJson.get("direct").getAsBoolean());
                        List<Recipient> recipients = new ArrayList<>();
                        JsonArray recipientsJson = postJson.get("recipients").getAsJsonArray();
                        for (int j = 0; j < recipientsJson.size(); j++) {
                            JsonObject recipientJson = recipientsJson.get(j).getAsJsonObject();
                            Recipient recipient = new Recipient(
                                    recipientJson.get("id").getAsLong(),
                                    recipientJson.get("username").getAsString(),
                                    recipientJson.get("profile_picture").toString().equals("null") ? null : recipientJson.get("profile_picture").getAsString(),
                                    recipientJson.get("country_id").getAsInt(),
                                    recipientJson.get("status").getAsInt());
                            recipients.add(recipient);
                        }
                        post.setRecipients(recipients);
                        // Voice posts go into both lists: remainingPosts is the download queue and
                        // empties as files arrive, while archivedPosts keeps them for display.
                        if (post.getVoice() != null)
                            remainingPosts.add(post);
                        archivedPosts.add(post);
                    }
                    // Posts appear once every voice is on disk, or with the error when a download
                    // fails. With no voice posts the list is shown at once.
                    if (!remainingPosts.isEmpty())
                        downloadVoices(remainingPosts);
                    else
                        showPosts();
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    loader.setVisibility(View.GONE);
                    AppUtils.showDialog(ArchivedPostsActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
            }
        });
    }

    // Downloads missing voice files one by one from the end of the list, then shows the posts.
    private void downloadVoices(ArrayList<ArchivedPost> remainingPosts) {
        // Once the queue is empty every queued voice is on disk, so the list is shown.
        if (remainingPosts.isEmpty()) {
            showPosts();
            return;
        }
        // Working from the tail means removing the finished entry shifts no other index. Example:
        // queue A, B, C with C cached and B missing: C is removed at once, B is downloaded and
        // removed in its callback, then A is checked the same way.
        int index = remainingPosts.size() - 1;
        ArchivedPost post = remainingPosts.get(index);
        File file = new File(AppController.voicesPath);
        if (!file.exists())
            file.mkdirs();
        File voice = new File(file, post.getId() + ".aac");
        // A file counts as cached only if its length equals voice_size; a partial or stale file is
        // downloaded again and overwritten.
        if (voice.exists() && voice.length() == post.getVoiceSize()) {
            remainingPosts.remove(index);
            // Cached files recurse synchronously, so a run of cached voices nests that many calls
            // before the next network request.
            downloadVoices(remainingPosts);
            return;
        }
        downloadCall = ApiServices.getInfoApi().fetchPageFromUrl(post.getVoice());
        downloadCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) return;
                // A failed download stops the chain here, so the remaining voices are not
                // fetched; the posts are shown under the error dialog.
                showPosts();
                AppUtils.showDialog(ArchivedPostsActivity.this, ConnectionErrorDialog.MODE_FULL);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The target path is the same voicesPath, id and .aac name built above, so a
                    // later cache check finds the file.
                    if (AppUtils.writeResponseToFile(response.body(),
                            AppController.voicesPath + File.separator + post.getId() + ".aac")) {
                        // index still names this post because only this chain changes the queue,
                        // one step at a time.
                        remainingPosts.remove(index);
                        downloadVoices(remainingPosts);
                    } else {
                        showPosts();
                        AppUtils.showDialog(ArchivedPostsActivity.this, ConnectionErrorDialog.MODE_FULL);
                    }
                } else {
                    showPosts();
                    AppUtils.showDialog(ArchivedPostsActivity.this, ConnectionErrorDialog.MODE_FULL);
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

    private void deletePost(ArchivedPost post) {
        deletePostRemote(post);
    }

    private void confirmDelete(ArchivedPost post) {
        // Deletion runs only from the confirm listener of this dialog.
        new ConfirmationDialog()
                .withMessage(getString(R.string.delete_ask))
                .withConfirmListener(() -> deletePost(post))
                .showIn(this);
    }

    private void showPostMenu(ArchivedPost post) {
        // hideArchive removes the archive option, and the delete listener is the only one set,
        // leading to confirmDelete.
        new SentPostOptionsDialog()
                .hideArchive()
                .withDeleteListener(() -> confirmDelete(post))
                .showDialog(this);
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AppController.interstitialAdId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // Qualified with the outer class because the parameter shadows the field.
                ArchivedPostsActivity.this.interstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                interstitialAd = null;
            }
        });
    }

    private void showPosts() {
        // An empty list, also reached after the last post is deleted, shows the no-data alert
        // while the list view stays hidden as showLoader left it.
        if (archivedPosts.size() == 0) {
            loader.setVisibility(View.GONE);
            noDataAlert.setVisibility(View.VISIBLE);
        } else {
            // Sorting on every show keeps the newest id first after downloads or deletions.
            sortPosts(archivedPosts);
            // A fresh adapter is bound each time, and tapping a post opens its options menu.
            adapter = new PostsAdapter(this, archivedPosts);
            adapter.setOnPostClickListener(post -> showPostMenu(post));
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            loader.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showLoader() {
        loader.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        noDataAlert.setVisibility(View.GONE);
    }

    private void showInterstitialAd() {
        SharedPreferences preferences = AppController.preferences;
        if (preferences.getBoolean("premium", false))
            return;
        // A ready ad is shown at most once: the field is cleared right after show and another ad
        // is requested; with none ready only the request is made.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd = null;
            loadInterstitialAd();
        } else
            loadInterstitialAd();
    }

    private void deletePostRemote(ArchivedPost post) {
        // Playback is stopped first because the list is hidden and the adapter rebuilt after
        // deletion.
        stopPlayback();
        showLoader();
        deleteCall = ApiServices.getShareApi().deleteShare(post.getId());
        deleteCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) return;
                loader.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                AppUtils.showDialog(ArchivedPostsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    // The post is removed locally instead of reloading, then showPosts rebuilds
                    // the adapter from the shorter list before the interstitial appears.
                    archivedPosts.remove(post);
                    showPosts();
                    showInterstitialAd();
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    // On an unexpected code, as on failure, the list is shown again unchanged.
                    loader.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    AppUtils.showDialog(ArchivedPostsActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }
        });
    }

    /**
     * The arguments are swapped in Long.compare to sort in descending order: ids 3, 7, 5 come out
     * as 7, 5, 3.
     */
    private static int compareByIdDesc(ArchivedPost post, ArchivedPost otherPost) {
        return Long.compare(otherPost.getId(), post.getId());
    }

    private void sortPosts(List<ArchivedPost> posts) {
        Collections.sort(posts, (post, otherPost) -> compareByIdDesc(post, otherPost));
    }

    private void stopPlayback() {
        if (adapter != null)
            adapter.stopPlayback();
    }

}
