/*
 * Shows a friend's options sheet with two actions, showing the profile and removing the
 * friendship, both reported through FriendOptionsListener. onCreateView wires the three clickable
 * views and styles the dialog. onStart then applies the start-time styling from DialogStyler.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;

import ui.DialogStyler;

/**
 * Options sheet. Each option dismisses first and then calls the listener, so withListener must come
 * before any tap.
 */
public class FriendOptionsDialog extends DialogFragment {
    public FriendOptionsListener listener;

    /**
     * A tap on the content area only closes the sheet, so it acts as a cancel with no listener
     * call.
     */
    private void onContentClick(View v) {
        dismiss();
    }

    private void onShowProfileClick(View v) {
        dismiss();
        listener.onShowProfile();
    }

    private void onRemoveFriendshipClick(View v) {
        dismiss();
        listener.onRemoveFriendship();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_options_friend, container, false);
        v.findViewById(R.id.content).setOnClickListener(view -> onContentClick(view));
        v.findViewById(R.id.show_profile).setOnClickListener(view -> onShowProfileClick(view));
        v.findViewById(R.id.remove_friendship).setOnClickListener(view -> onRemoveFriendshipClick(view));
        // styleOptions runs here, and styleOnStart runs again in onStart, so both stages of
        // styling apply.
        DialogStyler.styleOptions(getDialog());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogStyler.styleOnStart(getDialog());
    }

    /**
     * Returns this so the call can be chained straight into showDialog.
     */
    public FriendOptionsDialog withListener(FriendOptionsListener listener) {
        this.listener = listener;
        return this;
    }

    public void showDialog(FragmentActivity activity) {
        // The tag names this fragment in the activity's support fragment manager.
        show(activity.getSupportFragmentManager(), "FriendOptionsDialog");
    }

    public interface FriendOptionsListener {
        void onShowProfile();
        void onRemoveFriendship();
    }
}
