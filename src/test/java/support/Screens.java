package support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lantafen.ConversationActivity;
import com.lantafen.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import app.dialog.ConfirmationDialog;
import app.dialog.SimpleAlertDialog;
import model.Conversation;

/** Test helpers: what a screen shows (views, lists, dialogs), what it starts, and answers from other apps. */
public final class Screens {

    private Screens() {
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Holds a finger on the view past the long-press timeout, then lifts it, as a user does. */
    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that the next activity started is this screen: its intent. */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** The newest fragment of this class the activity shows once the main looper has run, or null. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found = type.cast(f);
        return found;
    }

    public static <T extends Fragment> T waitFor(FragmentActivity activity, Class<T> type) {
        Phone.waitUntil(type.getSimpleName(), () -> shown(activity, type) != null);
        return shown(activity, type);
    }

    /** The view of the dialog of this class, once shown. */
    public static View dialog(FragmentActivity activity, Class<? extends Fragment> type) {
        return waitFor(activity, type).requireView();
    }

    /** The message of the dialog of this class, once shown. */
    public static String message(FragmentActivity activity, Class<? extends Fragment> type) {
        return text(dialog(activity, type), R.id.message);
    }

    /** The message of the alert, which is then closed by its okay button. */
    public static String alert(FragmentActivity activity) {
        String message = message(activity, SimpleAlertDialog.class);
        shown(activity, SimpleAlertDialog.class).requireView().findViewById(R.id.okay).performClick();
        Phone.waitUntil("the alert to close", () -> shown(activity, SimpleAlertDialog.class) == null);
        return message;
    }

    public static void confirm(FragmentActivity activity) {
        dialog(activity, ConfirmationDialog.class).findViewById(R.id.confirm).performClick();
    }

    public static void confirm(FragmentActivity activity, int question) {
        assertEquals(activity.getString(question), message(activity, ConfirmationDialog.class));
        confirm(activity);
    }

    /** The list laid out with room for every row. */
    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 3000, 20000);
        return list;
    }

    public static View row(RecyclerView list, int position) {
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of the list once the activity shows the list. */
    public static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        Phone.waitUntil("the list", () -> list.getVisibility() == View.VISIBLE);
        return row(list, position);
    }

    /** The list once its adapter holds this many rows, laid out. */
    public static RecyclerView rows(Activity activity, int listId, int count) {
        RecyclerView list = activity.findViewById(listId);
        Phone.waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return laidOut(list);
    }

    /** The laid-out row that shows this username. */
    public static View rowOf(RecyclerView list, String username) {
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i), R.id.username).equals(username)) return list.getChildAt(i);
        throw new AssertionError("no row for " + username);
    }

    /** The row at this position bound to a new view holder, as scrolling to it would. */
    @SuppressWarnings("unchecked")
    public static View bound(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return row.itemView;
    }

    /** The usernames of all rows of the list. */
    public static Set<String> usernames(RecyclerView list) {
        Set<String> names = new HashSet<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) names.add(text(bound(list, i), R.id.username));
        return names;
    }

    /** Taps the date field and sets the day in the date picker it opens. */
    public static void pickDate(Activity activity, int field, Calendar day) {
        activity.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the gallery or camera app the activity started with an image of this size, as that app would. */
    public static void answerImage(Activity activity, Intent started, int width, int height) {
        boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction());
        Uri image = camera ? started.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : Uri.parse("content://media/external/images/media/" + width);
        ShadowBitmapFactory.provideWidthAndHeightHints(image, width, height);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, camera ? null : new Intent().setData(image));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the chat with the other as the conversations list does, with the list's item. */
    public static ActivityController<ConversationActivity> openChat(Phone.Account other, long id, long... pendingFriends) {
        Conversation item = new Conversation(id, other.id, other.countryId, other.username, null, null, Instant.now().toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("conversation", item).putExtra("pending_friends_ids", pendingFriends);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup();
    }
}
