/*
 * Shows the posts other users have shared with this user and lets the user skip, block, report,
 * open a profile or start a conversation from each one. onResume either fetches the list from the
 * share API or re-shows the list it already holds, depending on the shared
 * AppController.hasNewPost flag. A fetch parses the JSON into posts, downloads any missing voice
 * clips into AppController.voicesPath one at a time, and then sorts the posts newest first and
 * binds them to the adapter. Each action stops playback, shows a loader and calls the server, then
 * edits or refetches the list. Interstitial ads are preloaded and shown after a successful skip
 * unless the "premium" preference is set.
 */
package app.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantafen.ConversationActivity;
import com.lantafen.MainActivity;
import com.lantafen.R;
import com.lantafen.ShowProfileActivity;
import com.lantafen.app.AppController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adapter.PostAdapter;

import api.ApiServices;

import model.Conversation;
import model.Post;
import model.UserProfile;

import app.util.AppUtils;

import app.dialog.ActionBlockedDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.LoadingDialog;
import app.dialog.PremiumAdDialog;
import app.dialog.RateUsDialog;
import app.dialog.ReceivedPostOptionsDialog;
import app.dialog.ReportDialog;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReceivedPostsFragment extends Fragment {

    /**
     * Cast from getActivity() in onActivityCreated, so this fragment only works when hosted in
     * MainActivity; its dialogs, toasts and unauthorized handling all go through it.
     */
    private MainActivity activity;
    private LinearLayout loader, noDataLayout;
    private RecyclerView recyclerView;

    /**
     * Stays null until the first successful parse, which is how onResume tells a first visit from
     * a return; each parse replaces it with a new list.
     */
    private List<Post> posts;
    private PostAdapter adapter;
    /**
     * Holds a loaded ad that has not been shown yet, or null while none is ready.
     */
    private InterstitialAd interstitialAd;
    /**
     * Only the latest list call and the latest voice download are kept here, so these two are the
     * only requests onDetach can cancel.
     */
    private Call<JsonArray> postsCall;
    private Call<ResponseBody> audioCall;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ad is preloaded here, once the host activity is known, so one can be ready by the
        // time a skip succeeds.
        activity = (MainActivity) getActivity();
        loadAdIfNotPremium();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up again each time the view is inflated, so after a view is
        // recreated the fields point at new widgets while posts and adapter keep their old values.
        View view = inflater.inflate(R.layout.fragment_received_posts, container, false);
        loader = view.findViewById(R.id.loader);
        recyclerView = view.findViewById(R.id.rv_received_posts);
        noDataLayout = view.findViewById(R.id.no_data_alert);
        return view;
    }

    @Override
    public void onDetach() {
        // Cancelling makes Retrofit call onFailure; the voice download's onFailure returns early
        // for a cancelled call.
        if (postsCall != null) {
            postsCall.cancel();
        }
        if (audioCall != null) {
            audioCall.cancel();
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Stops any clip the adapter is playing when the screen is left.
        releaseAdapter();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // hasNewPost is a global flag that other code sets. In this file, starting a conversation
        // and a failed voice download both set it, so the next resume fetches again instead of
        // restoring.
        if (posts == null || AppController.hasNewPost) {
            fetchPosts();
        } else {
            restoreList();
        }
    }

    /**
     * showLoader hides the list and the empty-state layout, so only the loader shows until a
     * response arrives.
     */
    private void fetchPosts() {
        showLoader();
        postsCall = ApiServices.getShareApi().getReceivedPosts();
        postsCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // parsePosts runs before the flag is cleared. Downloads it starts finish later and
                // may set the flag to true again on failure.
                if (response.code() == 200) {
                    parsePosts(response.body());
                    AppController.hasNewPost = false;
                } else if (response.code() == 401) {
                    activity.handleUnauthorized();
                } else {
                    loader.setVisibility(View.GONE);
                    // The error dialog is only shown while the fragment is visible to the user;
                    // the loader is hidden either way.
                    if (isVisible()) {
                        AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                loader.setVisibility(View.GONE);
                if (isVisible()) {
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
                }
            }
        });
    }

    /**
     * A JSON null prints as "null" through toString, so the nullable fields (text, image, voice,
     * voice_size, profile_picture) become Java null; any other value is read with the matching
     * getAs method.
     */
    private void parsePosts(JsonArray jsonArray) {
        posts = new ArrayList<>();
        // Holds the same Post objects that go into posts, so downloading works on the voice posts
        // while posts keeps every post in server order.
        ArrayList<Post> postWithVoice = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject post = jsonArray.get(i).getAsJsonObject();

            Post p = new Post(
                    post.get("id").getAsLong(),
                    (post.get("text").toString().equals("null")) ? null : post.get("text").getAsString(),
                    (post.get("image").toString().equals("null")) ? null : post.get("image").getAsString(),
                    (post.get("voice").toString().equals("null")) ? null : post.get("voice").getAsString(),
                    (post.get("voice_size").toString().equals("null")) ? null : post.get("voice_size").getAsInt(),
                    post.get("user_id").getAsLong(),
                    post.get("username").getAsString(),
                    post.get("country_id").getAsInt(),
                    (post.get("profile_picture").toString().equals("null")) ? null : post.get("profile_picture").getAsString(),
                    post.get("time").getAsString()
            );

            if (p.getVoice() != null) {
                postWithVoice.add(p);
            }
            posts.add(p);
        }
        // When no post has a voice, the list is shown at once without touching the disk.
        if (!postWithVoice.isEmpty()) {
            downloadVoices(postWithVoice);
        } else {
            showPosts();
        }
    }

    // Downloads the missing voice files one at a time, starting from the end of the list,
    // and shows the posts once all of them are present.
    private void downloadVoices(final ArrayList<Post> postWithVoice) {
        if (postWithVoice.isEmpty()) {
            showPosts();
            return;
        }

        // Work always takes the last element, so removing it never shifts the index of any
        // post still waiting. With three voice posts, indexes 2, 1 and 0 are handled in turn, and
        // the fourth call finds the list empty and shows the posts.
        int lastIndex = postWithVoice.size() - 1;

        final Post p = postWithVoice.get(lastIndex);
        File voice = new File(AppController.voicesPath, p.getId() + ".aac");
        // A cached clip is reused only if its length matches voice_size. For example, a 2048-byte
        // file for voice_size 2048 is kept, but a 1500-byte partial file is fetched again.
        if (voice.exists() && voice.length() == p.getVoiceSize()) {
            postWithVoice.remove(lastIndex);
            downloadVoices(postWithVoice);
            return;
        }

        // The voice field is used as a full URL. Each download replaces audioCall, so onDetach
        // cancels whichever one is in flight.
        audioCall = ApiServices.getInfoApi().fetchPageFromUrl(p.getVoice());
        audioCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    File voicesDir = new File(AppController.voicesPath);
                    // The cache directory is created on first use, before the first write into it.
                    if (!voicesDir.exists()) {
                        voicesDir.mkdirs();
                    }
                    // The name matches the one checked above and the one deleteVoiceFile removes:
                    // the post id followed by ".aac".
                    String fName = voicesDir + File.separator + p.getId() + ".aac";
                    boolean written = AppUtils.writeResponseToFile(response.body(), fName);
                    // A failed write or request ends the chain here: showPosts is not reached, and
                    // the connection error dialog is shown instead. hasNewPost is set again, so the
                    // next onResume fetches the list again rather than restore one never shown.
                    if (written) {
                        postWithVoice.remove(lastIndex);
                        downloadVoices(postWithVoice);
                    } else {
                        AppController.hasNewPost = true;
                        loader.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
                    }
                } else {
                    AppController.hasNewPost = true;
                    loader.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                AppController.hasNewPost = true;
                // Cancelled by onDetach, when the screen is left; it fetches again when it returns.
                if (call.isCanceled()) return;
                loader.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    private void showPosts() {
        // With no posts, only the empty-state layout is shown and no adapter is created, so
        // adapter stays as it was.
        if (posts.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
        } else {
            // sortPosts sorts posts in place and returns that same list object, so the adapter is
            // given the very list held in posts.
            adapter = new PostAdapter(activity, sortPosts(posts));
            recyclerView.setAdapter(adapter);
            // The list does not take part in nested scrolling with its parent.
            ViewCompat.setNestedScrollingEnabled(recyclerView, false);
            // Each adapter callback routes to one action: skip asks for confirmation first, and
            // the options menu offers block (also confirmed), report (with a reason from
            // ReportDialog) and the profile.
            adapter.setListener(new PostAdapter.PostActionListener() {
                @Override
                public void onSkipClick(final Post post) {
                    new ConfirmationDialog().withMessage(getString(R.string.skip_alert)).withConfirmListener(() -> confirmSkip(post)).showIn(activity);
                }

                private void confirmSkip(Post post) {
                    skipPost(post);
                }

                @Override
                public void onOptionsClick(final Post post) {
                    new ReceivedPostOptionsDialog().withListener(new ReceivedPostOptionsDialog.ReceivedPostOptionsListener() {
                        @Override
                        public void onBlock() {
                            new ConfirmationDialog().withMessage(getString(R.string.block_ask))
                                    .withConfirmListener(() -> confirmedBlock(post))
                                    .showIn(activity);
                        }

                        private void confirmedBlock(Post post) {
                            blockUser(post);
                        }

                        @Override
                        public void onReport() {
                            new ReportDialog().setListener(reason -> confirmedReport(post, reason)).showDialog(activity);
                        }

                        private void confirmedReport(Post post, String reason) {
                            reportPost(post, reason);
                        }

                        @Override
                        public void onShowProfile() {
                            openProfile(post);
                        }
                    }).showIn(activity);
                }

                @Override
                public void onInfoClick(Post post) {
                    openProfile(post);
                }

                @Override
                public void onConversationClick(Post post) {
                    startConversation(post);
                }
            });

            // The list is revealed only after the adapter and its listener are set. The rating
            // prompt then runs last, on a list that is already visible.
            adapter.notifyDataSetChanged();
            loader.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            showRatingDialog();
        }
    }

    private void showLoader() {
        loader.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
    }

    private void restoreList() {
        // Reached only when posts is non-null. On an empty list the empty-state layout is shown
        // again, because a recreated view starts from its layout defaults.
        if (posts.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
        } else {
            // A recreated RecyclerView has no adapter, so the kept adapter and its data are
            // reattached. A view that kept its adapter is only made visible.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            loader.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void skipPost(final Post post) {
        // Playback is stopped before the list is changed, so no clip keeps playing for a post that
        // is being removed.
        releaseAdapter();

        showLoader();

        JsonObject object = new JsonObject();
        object.addProperty("share_id", post.getId());
        ApiServices.getShareApi().skipPost(object).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    // The post is removed from posts, the same list object given to the adapter in
                    // showPosts, before the adapter is notified. Its cached clip is deleted too.
                    posts.remove(post);
                    deleteVoiceFile(post);
                    if (posts.size() == 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                    } else {
                        adapter.notifyDataSetChanged();
                        loader.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    // A successful skip is the only place in this file where an interstitial ad is
                    // shown.
                    showInterstitialAd();
                } else if (response.code() == 401) {
                    activity.handleUnauthorized();
                } else {
                    // Any status other than 200 or 401 reloads the whole list from the server.
                    fetchPosts();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loader.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // On a network failure the list is shown again unchanged and the dialog only
                // offers an OK button.
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    private void blockUser(final Post post) {
        releaseAdapter();

        loader.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        JsonObject object = new JsonObject();
        object.addProperty("share_id", post.getId());
        ApiServices.getShareApi().blockUser(object).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    // These two AppController flags are set only after a successful block.
                    AppController.hasNewNotification = true;
                    AppController.giftReceived = true;
                    activity.showToastResource(R.string.user_blocked);
                    fetchPosts();
                    deleteVoiceFile(post);
                } else if (response.code() == 403) {
                    loader.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    new ActionBlockedDialog().setMessage(getString(R.string.blocking_feature_blocked)).showDialog(activity);
                } else if (response.code() == 401) {
                    activity.handleUnauthorized();
                } else {
                    // Other statuses show the same "blocked" toast and refetch, but the cached
                    // voice file is kept.
                    activity.showToastResource(R.string.user_blocked);
                    fetchPosts();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loader.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    private void reportPost(final Post post, String reason) {
        releaseAdapter();

        loader.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        JsonObject object = new JsonObject();
        object.addProperty("share_id", post.getId());
        object.addProperty("reason", reason);
        ApiServices.getShareApi().reportPost(object).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    // On success the list is refetched and the post's clip is deleted; other
                    // non-401 statuses show the same toast and refetch but keep the file.
                    activity.showToastResource(R.string.post_reported);
                    fetchPosts();
                    deleteVoiceFile(post);
                } else if (response.code() == 401) {
                    activity.handleUnauthorized();
                } else {
                    activity.showToastResource(R.string.post_reported);
                    fetchPosts();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loader.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    private void startConversation(final Post post) {
        // A modal loading dialog is used instead of the list loader, so the list stays on screen
        // while the request runs.
        final LoadingDialog loadingDialog = LoadingDialog.newInstance();
        loadingDialog.showDialog(activity);

        releaseAdapter();

        JsonObject object = new JsonObject();
        object.addProperty("share_id", post.getId());
        ApiServices.getConversationApi().startConversation(object).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The body is read before the status check but is only used in the 200 branch.
                JsonObject data = response.body();
                if (response.code() == 200) {
                    // These flags make the list refetch when this screen resumes after the
                    // conversation. The Conversation combines the id, user_id and
                    // last_message_time from the server with the name, country and picture from
                    // the post.
                    AppController.conversationsChanged = true;
                    AppController.hasNewPost = true;
                    Conversation c = new Conversation(data.get("id").getAsLong(),
                            data.get("user_id").getAsLong(),
                            post.getCountryId(),
                            post.getUsername(),
                            post.getProfilePicture(),
                            null,
                            data.get("last_message_time").getAsString());
                    Intent intent = new Intent(activity, ConversationActivity.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("conversation", c);
                    intent.putExtras(extras);
                    loadingDialog.dismissAllowingStateLoss();
                    startActivity(intent);
                } else if (response.code() == 403) {
                    loadingDialog.dismissAllowingStateLoss();
                    // A 403 opens the premium dialog at page 2 instead of starting the
                    // conversation.
                    new PremiumAdDialog().withInitialPage(2).showIn(activity);
                } else if (response.code() == 401) {
                    activity.handleUnauthorized();
                } else {
                    loadingDialog.dismissAllowingStateLoss();
                    // Any other status is taken to mean the post is gone, so the list is reloaded.
                    activity.showToastResource(R.string.post_has_just_been_deleted);
                    fetchPosts();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                loadingDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    private void openProfile(Post post) {
        Bundle extras = new Bundle();
        // The profile screen gets a UserProfile built only from the data already on the post,
        // passed as the serializable "user" extra.
        UserProfile u = new UserProfile();
        u.setId(post.getUserId());
        u.setUsername(post.getUsername());
        u.setProfilePicture(post.getProfilePicture());
        u.setCountryId(post.getCountryId());
        u.setProfileInfo(post.getProfileInfo());
        extras.putSerializable("user", u);
        Intent intent = new Intent(activity, ShowProfileActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void showInterstitialAd() {
        // Premium users never see interstitials; the flag is read again on every call.
        if (AppController.preferences.getBoolean("premium", false)) {
            return;
        }
        if (interstitialAd != null) {
            // The ad reference is cleared after it is shown, so each loaded ad is shown at most
            // once, and the next one starts loading at once.
            interstitialAd.show(activity);
            interstitialAd = null;
            loadInterstitialAd();
        } else {
            // With no ad ready, nothing is shown this time; a load starts so one may be ready for
            // the next skip.
            loadInterstitialAd();
        }
    }

    private void loadAdIfNotPremium() {
        if (AppController.preferences.getBoolean("premium", false)) {
            return;
        }
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous. interstitialAd is set only in the callback, and a failed load
        // leaves it null.
        InterstitialAd.load(activity, AppController.interstitialAdId, adRequest, new InterstitialAdLoadCallback() {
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

    private void deleteVoiceFile(Post post) {
        // Only posts with a voice URL can have a cached file, named the same way downloadVoices
        // names it.
        if (post.getVoice() == null) {
            return;
        }
        File file = new File(AppController.voicesPath, post.getId() + ".aac");
        if (file.exists()) {
            file.delete();
        }
    }

    private void showRatingDialog() {
        try {
            // Any IllegalStateException thrown while showing the rating dialog is ignored, so it
            // cannot interrupt the list that was just shown.
            new RateUsDialog().showIfNeeded(activity);
        } catch (IllegalStateException ignored) {
        }
    }

    private List<Post> sortPosts(List<Post> list) {
        // The list is sorted in place, so the caller's list itself changes order.
        Collections.sort(list, (post1, post2) -> compareByNewest(post1, post2));
        return list;
    }

    // Orders posts with the most recent time first.
    private static int compareByNewest(Post post1, Post post2) {
        // Equal times return 0. Collections.sort is stable, so posts with the same time keep their
        // server order.
        if (post1.getTime().after(post2.getTime())) {
            return -1;
        } else if (post1.getTime().before(post2.getTime())) {
            return 1;
        } else {
            return 0;
        }
    }

    private void releaseAdapter() {
        // The null check covers calls made before showPosts has ever created an adapter, such as
        // onPause on a first visit.
        if (adapter != null) {
            adapter.stopPlayback();
        }
    }
}
