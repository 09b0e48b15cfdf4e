/*
 * Shows the user's conversations and pending friend requests, and keeps both lists in step with
 * the server and the local Realm store. On resume the fragment registers for events and connects
 * the socket. It then either fetches conversations or re-runs the local merge on the list it
 * already holds. A fetched list is copied into an async Realm transaction, which adds stored
 * conversations the server no longer returns as ended entries and flags unread ones. finishSync
 * then swaps the copy in on the main thread, sorts it newest first and binds a new adapter. Friend
 * requests load separately, and accept, decline and cancel each replace that list with the one the
 * server returns.
 */
package app.browse;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.LongSparseArray;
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
import com.lantafen.FriendsActivity;
import com.lantafen.MainActivity;
import com.lantafen.R;
import com.lantafen.ShowProfileActivity;
import com.lantafen.app.AppController;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.ConversationsAdapter;
import adapter.FriendRequestAdapter;

import api.ApiServices;

import event.ConversationEvent;
import socket.SocketConnector;

import app.data.realm.Message;

import model.Conversation;
import model.FriendRequest;
import model.UserProfile;

import app.dialog.ConfirmationDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.FriendRequestOptionsDialog;
import app.dialog.LoadingDialog;

import app.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConversationsFragment extends Fragment {

    /**
     * Bound in onCreateView; every later UI method assumes the view exists.
     */
    private LinearLayout loader, noDataAlert, friendRequestsContainer;
    private RecyclerView conversationsRecyclerView, friendRequestsRecyclerView;
    private InterstitialAd interstitialAd;
    /**
     * Null until the first successful fetch, which makes onResume fetch instead of reusing it;
     * finishSync later replaces it with the merged copy.
     */
    private List<Conversation> conversations;
    /**
     * Null until a 200 response arrives; getPendingFriendIds returns an empty array while it is
     * null.
     */
    private List<FriendRequest> friendRequests;
    private FriendRequestAdapter friendRequestAdapter;
    private MainActivity activity;
    /**
     * Set when a conversations request starts and cleared once its HTTP callback ends, so socket
     * events don't start a second overlapping request; it covers only the HTTP part, not the Realm
     * merge.
     */
    private boolean updatingConversations = false;
    /**
     * One dialog instance shared by the accept, decline and cancel requests, each of which shows
     * it before sending.
     */
    private final LoadingDialog loadingDialog = LoadingDialog.newInstance();

    /**
     * Each field holds only the latest call of its kind so onDetach can cancel whatever is still
     * in flight.
     */
    private Call<JsonArray> conversationsCall, friendRequestsCall, declineRequestCall, cancelRequestCall;
    private Call<JsonObject> acceptRequestCall;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity, otherwise it throws ClassCastException;
        // most methods use this field for dialogs, intents and 401 handling.
        activity = (MainActivity) getActivity();
        maybeLoadInterstitial();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversations, container, false);

        friendRequestsContainer = view.findViewById(R.id.friend_requests_container);
        conversationsRecyclerView = view.findViewById(R.id.rv_conversations);
        conversationsRecyclerView.setHasFixedSize(true);
        friendRequestsRecyclerView = view.findViewById(R.id.rv_friend_requests);
        friendRequestsRecyclerView.setHasFixedSize(true);
        loader = view.findViewById(R.id.loader);
        noDataAlert = view.findViewById(R.id.no_data_alert);
        // The show-friends button opens FriendsActivity.
        view.findViewById(R.id.show_friends).setOnClickListener(v -> openFriends(v));

        return view;
    }

    private void openFriends(View v) {
        Intent intent = new Intent(activity, FriendsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDetach() {
        // For the accept, decline and cancel calls, onFailure returns early when a call was
        // cancelled, so detaching shows no error dialog for them.
        if (conversationsCall != null)
            conversationsCall.cancel();
        if (friendRequestsCall != null)
            friendRequestsCall.cancel();
        if (acceptRequestCall != null)
            acceptRequestCall.cancel();
        if (declineRequestCall != null)
            declineRequestCall.cancel();
        if (cancelRequestCall != null)
            cancelRequestCall.cancel();
        super.onDetach();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationEvent event) {
        // Only type 0 reloads; any other event type is ignored here.
        if (event.getType() == 0) {
            if (!updatingConversations) {
                // The loader replaces the list only when nothing is shown yet, so existing rows
                // stay visible during a background reload.
                if (conversations == null || conversations.size() == 0)
                    showLoading();
                loadConversations();
            } else {
                Log.wtf("SOCKET", "Conversations are already updating.");
            }
        }
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the register in onResume, keeping EventBus registration
        // balanced across pause and resume cycles.
        AppController.conversationsVisible = false;
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppController.conversationsVisible = true;
        // Clears the per-conversation unread counts each time the list becomes visible.
        AppController.unreadCountsByConversation = new LongSparseArray<>();
        // Posted before this fragment registers, so a plain post of type 3 does not reach its own
        // onEvent.
        EventBus.getDefault().post(new ConversationEvent(3));
        EventBus.getDefault().register(this);

        SocketConnector.connect(activity);

        // Refetches when nothing has been loaded or when conversationsChanged was set; otherwise
        // it reuses the cached list and repeats only the Realm merge, which recomputes ended and
        // unread entries.
        if (conversations == null || AppController.conversationsChanged) {
            showLoading();
            loadConversations();
        } else {
            refreshConversations();
        }

        // Same rule for friend requests, keyed on hasNewActivity; the cached path only restores
        // visibility and the adapter.
        if (friendRequests == null || AppController.hasNewActivity) {
            loadFriendRequests();
        } else {
            updateFriendRequestsVisibility();
        }
    }

    private void maybeLoadInterstitial() {
        // Premium users never load an ad, so interstitialAd stays null for them.
        if (AppController.preferences.getBoolean("premium", false)) return;
        loadInterstitialAd();
    }

    private void loadConversations() {
        updatingConversations = true;
        conversationsCall = ApiServices.getConversationApi().getConversations();
        conversationsCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> httpCall, Response<JsonArray> response) {
                // On 200 the list is rebuilt from scratch from the JSON array; each object must
                // have every key read below, or get() returns null and the chain throws.
                if (response.code() == 200) {
                    conversations = new ArrayList<>();
                    JsonArray array = response.body();
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject object = array.get(i).getAsJsonObject();
                        Conversation conversation = new Conversation(
                                object.get("id").getAsLong(),
                                object.get("user_id").getAsLong(),
                                object.get("country_id").getAsInt(),
                                object.get("username").getAsString(),
                                object.get("profile_picture").toString().equals("null") ? null : object.get("profile_picture").getAsString(),
                                object.get("last_message_text").toString().equals("null") ? null : object.get("last_message_text").getAsString(),
                                object.get("last_message_time").getAsString()
                        );
                        conversations.add(conversation);
                    }
                    // The change flag is cleared only after a successful parse, so a failed fetch
                    // is retried on the next resume.
                    AppController.conversationsChanged = false;
                    refreshConversations();
                } else if (response.code() == 401) {
                    // On 401 the activity handles sign-out and the loader is left as it is.
                    activity.handleUnauthorized();
                } else {
                    // Any other status hides the loader; the error dialog appears only if the
                    // fragment is still visible.
                    loader.setVisibility(View.GONE);
                    if (isVisible())
                        AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
                }
                // By this point refreshConversations has only queued the Realm transaction, so the
                // merge may still be running.
                updatingConversations = false;
            }

            @Override
            public void onFailure(Call<JsonArray> httpCall, Throwable t) {
                loader.setVisibility(View.GONE);
                updatingConversations = false;
                if (isVisible())
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    private void refreshConversations() {
        // An empty server list shows the no-data alert and skips the Realm merge, so no ended
        // entries are added in that case.
        if (conversations.size() == 0) {
            noDataAlert.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            return;
        }

        // This instance is closed in the success callback. The transaction body runs on Realm's
        // background thread with its own instance, on a copy of the list that replaces it on the
        // main thread once done.
        List<Conversation> synced = new ArrayList<>(conversations);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
            bgRealm -> syncConversationsFromRealm(bgRealm, synced),
            () -> finishSync(realm, synced)
        );
    }

    // Adds locally stored conversations missing from the server as ended ones and marks those with newer messages
    private void syncConversationsFromRealm(Realm realm, List<Conversation> conversations) {
        int apiSize = conversations.size();
        long[] apiIds = new long[apiSize];
        for (int i = 0; i < conversations.size(); i++) {
            apiIds[i] = conversations.get(i).getId();
        }
        RealmQuery<app.data.realm.Conversation> realmQuery = realm.where(app.data.realm.Conversation.class);
        // Chained notEqualTo conditions are ANDed; for ids 5 and 9 the query becomes id != 5 AND
        // id != 9 and returns stored conversations the server omitted. refreshConversations never
        // calls this with an empty list.
        for (int j = 0; j < apiSize; j++) {
            realmQuery = realmQuery.notEqualTo("id", apiIds[j]);
        }
        RealmResults<app.data.realm.Conversation> extraConversations = realmQuery.findAll();
        for (app.data.realm.Conversation extra : extraConversations) {
            // Ended entries use 0 for the user and country ids and the ended-conversation string
            // as their text, with the time set just below.
            Conversation ended = new Conversation(
                    extra.getId(), 0L, 0, extra.getUsername(), extra.getProfilePicture(),
                    getString(R.string.ended_conversation), null
            );
            Date endedDate = new Date();
            // One millisecond after the stored last message time, for example a stored 1000 ms
            // gives 1001 ms, so the entry sorts just ahead of anything from that same moment.
            endedDate.setTime(extra.getLastMessageTime().getTime() + 1);
            ended.setLastMessageTime(endedDate);
            ended.setEnded(true);
            // Prepended, but the final order comes from sortConversations later.
            conversations.add(0, ended);
        }
        // Ended entries pass through this loop too; their time is the stored time plus one, so
        // before() is true and they are always marked unread.
        for (Conversation conversation : conversations) {
            app.data.realm.Conversation stored = realm.where(app.data.realm.Conversation.class)
                    .equalTo("id", conversation.getId())
                    .findFirst();
            Date lastMessageTime = stored != null ? stored.getLastMessageTime() : null;
            // A conversation never stored locally has no messages read yet, so it counts as
            // unread.
            if (lastMessageTime == null) {
                conversation.setUnread(true);
            } else if (lastMessageTime.before(conversation.getLastMessageTime())) {
                conversation.setUnread(true);
            }
        }
    }

    private void finishSync(Realm realm, List<Conversation> synced) {
        // Closes the main-thread instance opened in refreshConversations; the success callback
        // runs on that same thread.
        realm.close();
        // The merged copy replaces the field only here, on the main thread, so the background
        // transaction never touches the list being shown.
        conversations = synced;
        showConversations();
    }

    private void showConversations() {
        // Sorts in place before binding, so the adapter and the field share the same ordered list.
        sortConversations(conversations);

        // A new adapter is built on every refresh, and taps go to openConversation.
        ConversationsAdapter conversationsAdapter = new ConversationsAdapter(conversations, activity);
        conversationsAdapter.setListener(conversation -> openConversation(conversation));
        conversationsRecyclerView.setAdapter(conversationsAdapter);
        ViewCompat.setNestedScrollingEnabled(conversationsRecyclerView, false);
        conversationsAdapter.notifyDataSetChanged();

        loader.setVisibility(View.GONE);
        conversationsRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Must run inside a transaction. It deletes the conversation's messages first, then its row,
     * and expects that row to exist because findFirst returns null otherwise.
     */
    private static void deleteConversation(Conversation conversation, Realm realm) {
        realm.where(Message.class)
                .equalTo(Message.CONVERSATION_ID, conversation.getId())
                .findAll()
                .deleteAllFromRealm();
        app.data.realm.Conversation stored = realm.where(app.data.realm.Conversation.class)
                .equalTo("id", conversation.getId())
                .findFirst();
        stored.deleteFromRealm();
    }

    private void openConversation(Conversation conversation) {
        // Tapping an ended entry removes it from Realm and refetches; with no stored row left, the
        // merge will not add it back.
        if (conversation.isEnded()) {
            // Conversation is already ended. Delete it
            Realm realm = Realm.getDefaultInstance();
            // executeTransaction runs synchronously, so the instance can be closed right after it
            // returns.
            realm.executeTransaction(
                r -> deleteConversation(conversation, r)
            );
            realm.close();
            showLoading();
            loadConversations();
        } else {
            // Clears the unread flag only on the in-memory object, so the row reads as seen until
            // the next merge recomputes it.
            conversation.setUnread(false);
            Intent intent = new Intent(activity, ConversationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("conversation", conversation);
            // Passes the user ids of all current friend requests, both sent and received, to the
            // conversation screen.
            bundle.putLongArray("pending_friends_ids", getPendingFriendIds());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private long[] getPendingFriendIds() {
        if (friendRequests == null) return new long[0];
        long[] ids = new long[friendRequests.size()];
        for (int i = 0; i < friendRequests.size(); i++)
            ids[i] = friendRequests.get(i).getUserId();
        return ids;
    }

    private void sortConversations(List<Conversation> conversations) {
        Collections.sort(conversations, (conversation1, conversation2) -> compareByDate(conversation1, conversation2));
    }

    /**
     * Orders newest first and returns 0 for equal times; Collections.sort is stable, so ties keep
     * their existing order.
     */
    private static int compareByDate(Conversation conversation1, Conversation conversation2) {
        if (conversation1.getLastMessageTime().after(conversation2.getLastMessageTime())) return -1;
        if (conversation1.getLastMessageTime().before(conversation2.getLastMessageTime())) return 1;

        return 0;
    }

    private void loadFriendRequests() {
        // Unlike conversations, this request has no in-progress guard, and a new call replaces the
        // stored one.
        friendRequestsCall = ApiServices.getFriendApi().getFriendRequests();
        friendRequestsCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> httpCall, Response<JsonArray> response) {
                if (response.code() == 200) {
                    // Statuses other than 200 and 401, and network failures, are ignored, so the
                    // previous list stays.
                    setFriendRequests(response.body());
                    // Cleared only after a successful response, so a failed load is retried on the
                    // next resume.
                    AppController.hasNewActivity = false;
                } else if (response.code() == 401) {
                    activity.handleUnauthorized();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> httpCall, Throwable t) {
            }
        });
    }

    private void setFriendRequests(JsonArray responseArray) {
        // The list is always replaced; on an empty response the adapter is not rebuilt and the
        // container is just hidden.
        friendRequests = new ArrayList<>();
        if (responseArray.size() == 0) {
            friendRequestsContainer.setVisibility(View.GONE);
            return;
        }

        friendRequestsContainer.setVisibility(View.VISIBLE);

        for (int i = 0; i < responseArray.size(); i++) {
            JsonObject object = responseArray.get(i).getAsJsonObject();
            FriendRequest friendRequest = new FriendRequest(
                    object.get("user_id").getAsLong(),
                    object.get("is_sent").getAsBoolean(),
                    object.get("username").getAsString(),
                    object.get("profile_picture").toString().equals("null") ? null : object.get("profile_picture").getAsString(),
                    object.get("country_id").getAsInt()
            );

            friendRequests.add(friendRequest);
        }

        // Every non-empty response rebuilds the adapter around the new list.
        updateFriendRequestsAdapter();
    }

    private void updateFriendRequestsAdapter() {
        friendRequestAdapter = new FriendRequestAdapter(friendRequests, activity);
        // Tapping a request opens the options dialog for it.
        friendRequestAdapter.setListener((this::showFriendRequestOptions));
        friendRequestsRecyclerView.setAdapter(friendRequestAdapter);
        friendRequestAdapter.notifyDataSetChanged();
    }

    /**
     * Hides both the list and the no-data alert so only the loader shows until showConversations
     * or refreshConversations runs.
     */
    private void showLoading() {
        loader.setVisibility(View.VISIBLE);
        conversationsRecyclerView.setVisibility(View.GONE);
        noDataAlert.setVisibility(View.GONE);
    }

    private void showFriendRequestOptions(FriendRequest friendRequest) {
        // The dialog is given the request's isSent value, which decides which options it offers.
        FriendRequestOptionsDialog optionsDialog = new FriendRequestOptionsDialog()
                .setFriend(friendRequest.isSent())
                .setListener(new FriendRequestOptionsDialog.OnOptionSelectedListener() {
                    @Override
                    public void onDecline() {
                        // Decline and cancel ask for confirmation first, while accept is sent at
                        // once.
                        ConfirmationDialog confirmationDialog = new ConfirmationDialog()
                                .withMessage(getString(R.string.decline_alert))
                                .withConfirmListener(() -> declineRequestFor(friendRequest));
                        confirmationDialog.showIn(activity);
                    }

                    @Override
                    public void onAccept() {
                        acceptRequest(friendRequest.getUserId(), friendRequest.getUsername());
                    }

                    @Override
                    public void onCancel() {
                        ConfirmationDialog confirmationDialog = new ConfirmationDialog()
                                .withMessage(getString(R.string.cancel_alert))
                                .withConfirmListener(() -> cancelRequestFor(friendRequest));
                        confirmationDialog.showIn(activity);
                    }

                    // Helpers so the confirmation lambdas pass only the user id on to the network
                    // calls.
                    private void cancelRequestFor(FriendRequest friendRequest) {
                        cancelFriendRequest(friendRequest.getUserId());
                    }

                    private void declineRequestFor(FriendRequest friendRequest) {
                        declineFriendRequest(friendRequest.getUserId());
                    }

                    @Override
                    public void onShowProfile() {
                        openProfile(friendRequest);
                    }
                });
        optionsDialog.showDialog(activity);
    }

    private void updateFriendRequestsVisibility() {
        // Called only when friendRequests is non-null; a recreated view has a RecyclerView with no
        // adapter, so the kept adapter is attached again.
        if (friendRequests.size() == 0) {
            friendRequestsContainer.setVisibility(View.GONE);
        } else {
            if (friendRequestsRecyclerView.getAdapter() == null) {
                friendRequestsRecyclerView.setAdapter(friendRequestAdapter);
                friendRequestAdapter.notifyDataSetChanged();
            }
            friendRequestsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void loadInterstitialAd() {
        // A successful load stores the ad for later and a failed load clears it, so
        // showInterstitialAd sees only a ready ad or null.
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(
                activity,
                AppController.interstitialAdId,
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        ConversationsFragment.this.interstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        ConversationsFragment.this.interstitialAd = null;
                    }
                }
        );
    }

    private void showInterstitialAd() {
        if (AppController.preferences.getBoolean("premium", false)) return;
        // An ad is shown once, then dropped and the next one preloaded; with none ready it only
        // starts a load.
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            interstitialAd = null;
            loadInterstitialAd();
        } else {
            loadInterstitialAd();
        }
    }

    private void openProfile(FriendRequest friendRequest) {
        Bundle bundle = new Bundle();
        // Builds a profile from the request's own fields so the profile screen can open without
        // another fetch.
        UserProfile profile = new UserProfile();
        profile.setId(friendRequest.getUserId());
        profile.setUsername(friendRequest.getUsername());
        profile.setCountryId(friendRequest.getCountryId());
        profile.setProfilePicture(friendRequest.getProfilePicture());
        profile.setFriend(friendRequest.isFriend());
        bundle.putSerializable("user", profile);
        Intent intent = new Intent(activity, ShowProfileActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void acceptRequest(long friendId, String friendUsername) {
        loadingDialog.showDialog(activity);
        // The server expects the requester's id under the requester_id key.
        Map<String, Long> friend = new HashMap<>();
        friend.put("requester_id", friendId);
        acceptRequestCall = ApiServices.getFriendApi().acceptRequest(friend);
        acceptRequestCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> httpCall, Response<JsonObject> response) {
                if (response.code() == 200) {
                    JsonObject object = response.body();
                    loadingDialog.dismiss();
                    // The response carries the updated request list under requests, and it is
                    // applied even when an error key is present.
                    setFriendRequests(object.get("requests").getAsJsonArray());
                    // An error key means the other user withdrew the request, so a message naming
                    // them replaces the ad.
                    if (object.has("error")) {
                        activity.showMessageDialog(
                                String.format(
                                        getString(R.string.friend_request_cancelled_by),
                                        friendUsername
                                )
                        );
                    } else {
                        // Flags new notifications for other screens, then may show an
                        // interstitial.
                        AppController.hasNewNotification = true;
                        showInterstitialAd();
                    }
                } else if (response.code() == 401) {
                    // On 401 the loading dialog is not dismissed here; the activity's handler
                    // takes over.
                    activity.handleUnauthorized();
                } else {
                    loadingDialog.dismiss();
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> httpCall, Throwable t) {
                // Calls cancelled by onDetach end here without touching dialogs or views.
                if (httpCall.isCanceled()) return;
                loadingDialog.dismiss();
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    private void declineFriendRequest(long friendId) {
        loadingDialog.showDialog(activity);
        // The server answers a decline with the remaining request list, which replaces the current
        // one.
        declineRequestCall = ApiServices.getFriendApi().declineRequest(friendId);
        declineRequestCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> httpCall, Response<JsonArray> response) {
                if (response.code() == 200) {
                    loadingDialog.dismiss();
                    setFriendRequests(response.body());
                    showInterstitialAd();
                } else if (response.code() == 401) {
                    activity.handleUnauthorized();
                } else {
                    loadingDialog.dismiss();
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
                }
            }

            @Override
            public void onFailure(Call<JsonArray> httpCall, Throwable t) {
                if (httpCall.isCanceled()) return;
                loadingDialog.dismiss();
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    private void cancelFriendRequest(long responderId) {
        loadingDialog.showDialog(activity);
        // Cancels a request this user sent, keyed by the responder's id, and the reply is again
        // the full remaining list.
        cancelRequestCall = ApiServices.getFriendApi().cancelRequest(responderId);
        cancelRequestCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> httpCall, Response<JsonArray> response) {
                if (response.code() == 200) {
                    loadingDialog.dismiss();
                    setFriendRequests(response.body());
                    showInterstitialAd();
                } else if (response.code() == 401) {
                    activity.handleUnauthorized();
                } else {
                    loadingDialog.dismiss();
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
                }
            }

            @Override
            public void onFailure(Call<JsonArray> httpCall, Throwable t) {
                if (httpCall.isCanceled()) return;
                loadingDialog.dismiss();
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }
}
