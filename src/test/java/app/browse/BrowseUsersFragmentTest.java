/*
 * Drives the user-browsing grid in MainActivity under Robolectric, against the server held by
 * support.Phone. Each test starts from a fresh app and a signed-in premium account, seeds other
 * accounts on that server, builds the activity and waits for the grid before asserting. The first
 * test checks which seeded accounts the saved filters let through, and that tapping one opens its
 * profile. The second checks paging on scroll and refreshing on pull, each with a refused request
 * between the successful ones.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.usernames;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.lantafen.MainActivity;
import com.lantafen.R;
import com.lantafen.ShowProfileActivity;
import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Set;

import app.dialog.ConnectionErrorDialog;
import app.dialog.PostsInfoDialog;
import model.UserProfile;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class BrowseUsersFragmentTest {

    /**
     * The signed-in account, created again before each test; server refusals are keyed on its id.
     */
    private Phone.Account me;

    @Before
    public void signIn() {
        Phone.freshApp();
        me = Phone.newAccount("browser", true, 83);
        Phone.signIn(me);
        // premium and fresh: the saved country filter stays and the start does not ask again
        Phone.server().setPremium(me.id, true);
        AppController.preferences.edit().putBoolean("premium", true)
                .putLong("last_premium_check_timestamp", System.currentTimeMillis()).apply();
    }

    @Test
    public void gridShowsUsersMatchingSavedFiltersAndAUserOpensTheProfile() {
        // Only this account should pass the saved filters. Each of the next three differs from it
        // in one respect: no picture, the opposite boolean passed to newAccount, or another
        // country id.
        Phone.Account shown = withPicture(Phone.newAccount("shown", false, 148));
        Phone.newAccount("nopicture", false, 148);
        withPicture(Phone.newAccount("man", true, 148));
        withPicture(Phone.newAccount("elsewhere", false, 147));
        // The country filter is stored as an array string, written before the activity starts so
        // the first load reads it.
        AppController.preferences.edit().putString("selected_countries_ids", "[148]").apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_available_users);
        // The grid stays hidden until results are bound, so its visibility is the signal to wait
        // on.
        Phone.waitUntil("the grid", () -> grid.getVisibility() == View.VISIBLE);
        assertEquals(Set.of(shown.username), usernames(grid));
        assertEquals("Mongolia", Screens.text(grid.getChildAt(0), R.id.country_name));

        // No "post_info_dialog_is_displayed" flag was written in this test, so the info dialog
        // appears on this first start. Pressing okay must store the flag.
        PostsInfoDialog info = Screens.shown(activity, PostsInfoDialog.class);
        info.requireView().findViewById(R.id.okay).performClick();
        assertTrue(AppController.preferences.getBoolean("post_info_dialog_is_displayed", false));

        grid.getChildAt(0).performClick();
        Intent started = Screens.started(activity, ShowProfileActivity.class);
        assertEquals(shown.id, ((UserProfile) started.getSerializableExtra("user")).getId());
    }

    @Test
    public void scrollingLoadsTheNextPageAndPullingRefreshesEachWithItsErrorPath() {
        // 22 matching accounts is one more than the 21 rows of a first page, so exactly one row is
        // left for the second page.
        for (int i = 0; i < 22; i++) Phone.newAccount("paged", false, 155);
        // Marking the info dialog as already shown keeps it away; the later assertNull confirms
        // this.
        AppController.preferences.edit().putString("selected_countries_ids", "[155]")
                .putBoolean("selected_pp_status", false).putBoolean("post_info_dialog_is_displayed", true).apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_available_users);
        Phone.waitUntil("the first page", () -> grid.getAdapter() != null);
        assertEquals(21, grid.getAdapter().getItemCount());
        // The same first page is fetched straight from the server with offset=0, so the grid's row
        // order can be compared item by item.
        JsonArray page = Phone.call(me, "GET", Phone.V1 + "available_users?selected_gender=false&selected_countries_ids[]=155&offset=0", null).getAsJsonArray();
        for (int i = 0; i < 21; i++) assertEquals(page.get(i).getAsJsonObject().get("username").getAsString(), Screens.text(Screens.bound(grid, i), R.id.username));
        assertNull(Screens.shown(activity, PostsInfoDialog.class));

        // With the endpoint refused for this account, scrolling to the last row asks for the next
        // page, and that failure shows the connection-error toast.
        Phone.server().refuse(me.id, "/api/v1/available_users", true);
        grid.scrollToPosition(20);
        Phone.waitUntil("the paging error", () -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        Phone.server().refuse(me.id, "/api/v1/available_users", false);
        // Scrolling back to the top and idling the looper makes the second scroll to row 20 a real
        // change of position again, so the next page is requested; the count then goes from 21 to
        // 22.
        grid.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        grid.scrollToPosition(20);
        Phone.waitUntil("the second page", () -> grid.getAdapter().getItemCount() == 22);

        // An account created after the first load appears only through the refresh. The refresh
        // starts again from the first page, which is why the count is back at 21.
        Phone.Account newcomer = Phone.newAccount("newcomer", false, 155);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        assertTrue(swipe.isEnabled());
        pull(swipe);
        Phone.waitUntil("the refreshed first page", () -> usernames(grid).contains(newcomer.username));
        assertEquals(21, grid.getAdapter().getItemCount());

        // A refused refresh must end with ConnectionErrorDialog and the loader hidden.
        Phone.server().refuse(me.id, "/api/v1/available_users", true);
        pull(swipe);
        Screens.waitFor(activity, ConnectionErrorDialog.class);
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
    }

    /** What the layout does when a pull ends: its spinner animation, which needs drawing, ends by calling its listener. */
    private static void pull(SwipeRefreshLayout swipe) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test here instead of silently skipping the
            // refresh.
            throw new AssertionError(e);
        }
    }

    /**
     * Gives the account a profile picture by uploading three bytes as the multipart part
     * "profile_picture" to the V2 endpoint, and returns the same account for chaining.
     */
    private static Phone.Account withPicture(Phone.Account account) {
        Phone.upload(account, Phone.V2 + "change_profile_picture", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("profile_picture", "pp.jpg", RequestBody.create(MediaType.get("image/*"), new byte[]{1, 2, 3})).build());
        return account;
    }
}
