/*
 * Fetches users page by page from the account API and shows them in a three-column grid, filtered
 * by choices kept in shared preferences. onResume reads the filters through loadFilters, then
 * either fetches the first page or reattaches the list already held. loadFirstPage resets paging
 * and replaces the users map. Scrolling to the last fully visible item calls loadNextPage, which
 * adds to the same map and moves offset forward. The static needsReload and
 * AppController.giftReceived decide on resume whether the held list is reused: loadFilters clears
 * the first and a successful first page clears the second.
 */
package app.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantafen.FiltersActivity;
import com.lantafen.MainActivity;
import com.lantafen.R;
import com.lantafen.ShowProfileActivity;
import com.lantafen.app.AppController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import adapter.UserGridAdapter;

import api.ApiServices;

import app.dialog.ConnectionErrorDialog;
import app.dialog.PostsInfoDialog;
import app.dialog.RateUsDialog;

import app.flags.LanguageFlags;

import model.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.util.AppUtils;

public class BrowseUsersFragment extends Fragment {

    /**
     * Static, so it outlives any one fragment instance; while true, onResume always fetches afresh
     * even when a list is held.
     */
    public static boolean needsReload = true;

    private LinearLayout loader;
    private LinearLayout noDataAlert;
    private LinearLayout loadMoreLoader;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    private MainActivity activity;
    private UserGridAdapter adapter;
    /**
     * Null until the first successful page, and onCreateView and onResume read null as nothing
     * loaded. LinkedHashMap keyed by id keeps server order, and a user seen again on a later page
     * overwrites its earlier entry instead of adding a second cell.
     */
    private Map<Long, UserProfile> users;
    /**
     * These filters are passed unchanged to getAvailableUsers; gender null means no gender filter,
     * and ppStatus is only ever TRUE or null.
     */
    private ArrayList<Integer> countryIds = new ArrayList<>();
    private ArrayList<Integer> ageRanges;
    private Boolean gender, ppStatus;
    /**
     * Holds the most recent call, which the next-page callback compares against and onDetach
     * cancels.
     */
    private Call<JsonArray> request;

    /**
     * loadingMore blocks overlapping page requests, reachedEnd stops paging, and offset counts
     * rows received so far; after two pages of 21 it is 42.
     */
    private boolean loadingMore = false;
    private boolean reachedEnd = false;
    private int offset = 0;

    // loads the next page once the last item is fully visible
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            // The cast holds because the GridLayoutManager set in onCreateView is a
            // LinearLayoutManager subclass.
            LinearLayoutManager layoutManager = (LinearLayoutManager) BrowseUsersFragment.this.recyclerView.getLayoutManager();

            if (layoutManager == null || loadingMore || reachedEnd) {
                return;
            }

            // Compares against the last index of the map, so with 42 users a page is requested
            // once item 41 is fully shown.
            if (layoutManager.findLastCompletelyVisibleItemPosition() == (BrowseUsersFragment.this.users.size() - 1)) {
                loadNextPage();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        loader = view.findViewById(R.id.loader);
        loadMoreLoader = view.findViewById(R.id.loader_2);
        noDataAlert = view.findViewById(R.id.no_data_alert);

        recyclerView = view.findViewById(R.id.rv_available_users);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 3));
        recyclerView.setHasFixedSize(true);

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // Distance is in pixels, so a long pull is needed before a refresh starts.
        swipeRefresh.setDistanceToTriggerSync(500);
        // Pull-to-refresh stays off until showUsers or restoreUsers has a list to show, which
        // keeps a pull from racing the first load.
        if (users == null) {
            swipeRefresh.setEnabled(false);
        }

        swipeRefresh.setOnRefreshListener(this::loadFirstPage);
        view.findViewById(R.id.filters).setOnClickListener(this::openFilters);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        this.activity = (MainActivity) getActivity();
    }

    @Override
    public void onDetach()
    {
        if (request != null) {
            request.cancel();
        }

        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both branches read the filters first, because the query and needsReload depend on them.
        if (needsReload) {
            loadFilters();
            loadFirstPage();
        } else {
            loadFilters();
            // A held list is reused only when no gift was received since it was fetched; otherwise
            // the first page is fetched again.
            if (users != null && !AppController.giftReceived) {
                restoreUsers();
            } else {
                loadFirstPage();
            }
        }
    }

    /**
     * Runs from the PostsInfoDialog listener; the saved flag routes later calls of
     * showPostInfoDialog to the rate-us branch and the blink is stopped.
     */
    private void markPostInfoDisplayed()
    {
        AppController.preferences
                .edit()
                .putBoolean("post_info_dialog_is_displayed", true)
                .apply();

        clearSendPostAnimation();
    }

    /**
     * Builds a fresh adapter over the current map values each time, then adds the paging scroll
     * listener.
     */
    private void showUsers()
    {
        swipeRefresh.setEnabled(true);

        // An empty first page shows the alert; showLoader already hid the list.
        if (users.size() == 0) {
            noDataAlert.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            return;
        }

        adapter = new UserGridAdapter(users.values(), activity);
        recyclerView.setAdapter(adapter);
        adapter.setOnUserClickListener(this::openProfile);
        adapter.notifyDataSetChanged();

        recyclerView.addOnScrollListener(scrollListener);
        loader.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        showPostInfoDialog();
    }

    private void showLoader()
    {
        loader.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        noDataAlert.setVisibility(View.GONE);
    }

    private void loadFilters()
    {
        // Non-premium accounts get their country and age filters reset to empty arrays before they
        // are read, so their queries never carry those filters.
        if (!AppController.preferences.getBoolean("premium", false)) {
            AppController.preferences
                    .edit()
                    .putString("selected_countries_ids", "[]")
                    .putString("selected_age_range", "[]")
                    .apply();
        }

        String idsCountryJson = AppController.preferences.getString("selected_countries_ids", "[]");
        countryIds = AppUtils.parseIntList(Objects.requireNonNull(idsCountryJson));

        // With no saved choice the default comes from the account's own gender flag: true gives 2
        // and so FALSE, false gives 1 and so TRUE; a saved 0 clears the filter.
        int genderPref = AppController.preferences.getInt(
                "selected_gender",
                AppController.preferences.getBoolean("gender", false) ? 2 : 1
        );

        // A stored value other than 0, 1 or 2 matches no case and leaves gender as it was.
        switch (genderPref) {
            case 0 -> gender = null;
            case 1 -> gender = Boolean.TRUE;
            case 2 -> gender = Boolean.FALSE;
        }

        String idsAgeJson = AppController.preferences.getString("selected_age_range", "[]");
        ageRanges = AppUtils.parseIntList(Objects.requireNonNull(idsAgeJson));

        // A stored false becomes null rather than Boolean.FALSE.
        ppStatus = AppController.preferences.getBoolean("selected_pp_status", true) ? Boolean.TRUE : null;

        // Cleared here so later resumes reuse the held list unless needsReload is set true again.
        needsReload = false;
    }

    /**
     * Reuses the existing adapter and map without a request and shows no post-info dialog.
     */
    private void restoreUsers()
    {
        swipeRefresh.setEnabled(true);

        if (users.size() == 0) {
            noDataAlert.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            return;
        }

        // After onCreateView builds a new RecyclerView it has no adapter, so the retained one is
        // attached again.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        recyclerView.addOnScrollListener(scrollListener);

        loader.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showPostInfoDialog()
    {
        // An IllegalStateException while showing either dialog is ignored, so the list still
        // appears.
        try {
            if (!AppController.preferences.getBoolean("post_info_dialog_is_displayed", false)) {
                // only show rate us dialog if the post info dialog was displayed
                new PostsInfoDialog()
                        .withListener(this::markPostInfoDisplayed)
                        .showIn(activity);

                blinkSendPostButton();
            } else {
                new RateUsDialog().showIfNeeded(activity);
            }
        } catch (IllegalStateException ignored) {}
    }

    private void blinkSendPostButton()
    {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.anim_blink);
        // Overrides whatever duration the animation resource sets.
        animation.setDuration(600);
        View bottomNavView = activity.findViewById(R.id.navigation_send_post);
        bottomNavView.startAnimation(animation);
    }

    private void loadFirstPage()
    {
        showLoader();
        // The full-screen loader takes over, so the swipe spinner is stopped at once.
        swipeRefresh.setRefreshing(false);
        reachedEnd = false;
        loadingMore = false;
        // Offset goes back to zero so the request below asks for the first rows.
        offset = 0;

        request = ApiServices.getAccountApi().getAvailableUsers(gender, countryIds, ageRanges, ppStatus, offset);
        request.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response)
            {
                if (response.code() == 200) {
                    JsonArray users = response.body();

                    // A new map replaces the old one; showUsers then builds a new adapter over it.
                    BrowseUsersFragment.this.users = new LinkedHashMap<>();

                    int size = users.size();
                    offset += size;
                    // A first page under 21 rows is taken as the last, so scrolling will not ask
                    // for more.
                    if (size < 21) {
                        reachedEnd = true;
                    }

                    for (int i = 0; i < users.size(); i++) {
                        JsonObject user = users.get(i).getAsJsonObject();

                        UserProfile userProfile = new UserProfile();
                        userProfile.setId(user.get("id").getAsLong());
                        userProfile.setUsername(user.get("username").getAsString());
                        userProfile.setCountryId(user.get("country_id").getAsInt());
                        userProfile.setCountryName(AppController.countryNames.get(user.get("country_id").getAsInt()));
                        userProfile.setFlagKey(LanguageFlags.flagResources.get(user.get("country_id").getAsInt()).intValue());
                        // A JSON null renders as "null" through toString, which is how a missing
                        // picture is told apart from a URL string.
                        userProfile.setProfilePicture(user.get("profile_picture").toString().equals("null") ? null : user.get("profile_picture").getAsString());
                        userProfile.setLastSeen(user.get("last_seen").getAsString());

                        BrowseUsersFragment.this.users.put(userProfile.getId(), userProfile);
                    }

                    // Cleared after a good load so the next resume can reuse this list.
                    AppController.giftReceived = false;
                    showUsers();
                } else if (response.code() == 401) {
                    // The loader is left as is; the activity deals with the unauthorized state.
                    activity.handleUnauthorized();
                } else {
                    loader.setVisibility(View.GONE);
                    // The error dialog is shown only while the fragment is on screen.
                    if (isVisible()) {
                        AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t)
            {
                loader.setVisibility(View.GONE);
                if (isVisible()) {
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
                }
            }
        });
    }

    private void loadNextPage()
    {
        // Set before the request so scroll events while it is in flight return early.
        loadingMore = true;
        loadMoreLoader.setVisibility(View.VISIBLE);

        request = ApiServices.getAccountApi().getAvailableUsers(gender, countryIds, ageRanges, ppStatus, offset);
        request.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response)
            {
                // A page asked for before a refresh belongs to the old list.
                if (call != request) return;
                if (response.code() == 200) {
                    JsonArray users = response.body();

                    int size = users.size();
                    // Offset counts rows received, not distinct users, so it matches the server's
                    // position even when ids repeat.
                    offset += size;

                    for (int i = 0; i < size; i++) {
                        JsonObject user = users.get(i).getAsJsonObject();

                        UserProfile userProfile = new UserProfile();
                        userProfile.setId(user.get("id").getAsLong());
                        userProfile.setUsername(user.get("username").getAsString());
                        userProfile.setCountryId(user.get("country_id").getAsInt());
                        userProfile.setCountryName(AppController.countryNames.get(user.get("country_id").getAsInt()));
                        userProfile.setFlagKey(LanguageFlags.flagResources.get(user.get("country_id").getAsInt()).intValue());
                        userProfile.setProfilePicture(user.get("profile_picture").toString().equals("null") ? null : user.get("profile_picture").getAsString());
                        userProfile.setLastSeen(user.get("last_seen").getAsString());

                        BrowseUsersFragment.this.users.put(userProfile.getId(), userProfile);
                    }

                    // Here only an empty page ends paging.
                    if (size == 0) {
                        reachedEnd = true;
                    }

                    // The adapter is handed every user in the map, not only the new page.
                    adapter.updateUsers(BrowseUsersFragment.this.users.values());
                    adapter.notifyDataSetChanged();
                    loadMoreLoader.setVisibility(View.GONE);
                    loadingMore = false;
                } else if (response.code() == 401) {
                    // loadingMore stays true on this path, so scrolling triggers no further page
                    // requests.
                    activity.handleUnauthorized();
                } else {
                    loadingMore = false;
                    loadMoreLoader.setVisibility(View.GONE);
                    activity.showToastResource(R.string.connection_error);
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t)
            {
                // Clearing the flag lets the next scroll retry the same offset.
                loadingMore = false;
                loadMoreLoader.setVisibility(View.GONE);
                activity.showToastResource(R.string.connection_error);
            }
        });
    }

    private void openProfile(UserProfile user)
    {
        Bundle bundle = new Bundle();
        // The profile travels as a Serializable extra under the key "user".
        bundle.putSerializable("user", user);
        Intent intent = new Intent(activity, ShowProfileActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    private void clearSendPostAnimation()
    {
        // Stops the blink started by blinkSendPostButton on the same navigation item.
        View bottomNavView = activity.findViewById(R.id.navigation_send_post);
        bottomNavView.clearAnimation();
    }

    private void openFilters(View view)
    {
        Intent intent = new Intent(activity, FiltersActivity.class);
        // Started through the fragment's own startActivity rather than the cached activity.
        startActivity(intent);
    }
}
