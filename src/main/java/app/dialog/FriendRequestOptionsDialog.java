/*
 * Offers actions for a friend request and reports the chosen one to an OnOptionSelectedListener.
 * setFriend decides which buttons are visible while the view is built, so both it and setListener
 * are called before showDialog. Every action button dismisses first and then calls its listener
 * method. Tapping the content area closes the dialog without any callback.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;

import ui.DialogStyler;

public class FriendRequestOptionsDialog extends DialogFragment {
    private boolean isFriend;
    public OnOptionSelectedListener listener;

    /**
     * Dismissal is requested before the callback, so anything the listener opens appears after
     * this dialog has begun closing.
     */
    private void onShowProfileClicked(View view) {
        dismiss();

        listener.onShowProfile();
    }

    private void onAcceptClicked(View view) {
        dismiss();

        listener.onAccept();
    }

    private void onDeclineClicked(View view) {
        dismiss();

        listener.onDecline();
    }

    private void onCancelClicked(View view) {
        dismiss();

        listener.onCancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_options_friend_request, container, false);

        rootView.findViewById(R.id.content).setOnClickListener(this::onContentClicked);

        TextView acceptFriendshipRequestView = rootView.findViewById(R.id.accept_friendship_request);
        TextView declineFriendshipRequestView = rootView.findViewById(R.id.decline_friendship_request);
        TextView cancelFriendshipRequestView = rootView.findViewById(R.id.cancel_friendship_request);

        // When isFriend is true, only show profile and cancel remain; when false, show profile,
        // accept and decline remain. Hidden buttons keep their click listeners, but views set to
        // GONE can't be tapped.
        if (isFriend) {
            acceptFriendshipRequestView.setVisibility(View.GONE);
            declineFriendshipRequestView.setVisibility(View.GONE);
        } else {
            cancelFriendshipRequestView.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.show_profile).setOnClickListener(this::onShowProfileClicked);
        acceptFriendshipRequestView.setOnClickListener(this::onAcceptClicked);
        declineFriendshipRequestView.setOnClickListener(this::onDeclineClicked);
        cancelFriendshipRequestView.setOnClickListener(this::onCancelClicked);

        // styleOptions shapes the dialog at view creation, and onStart later applies styleOnStart
        // to the started dialog.
        DialogStyler.styleOptions(getDialog());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        DialogStyler.styleOnStart(getDialog());
    }

    private void onContentClicked(View view) {
        dismiss();
    }

    public FriendRequestOptionsDialog setListener(OnOptionSelectedListener listener) {
        this.listener = listener;

        return FriendRequestOptionsDialog.this;
    }

    /**
     * Read only in onCreateView, so changing it after the view exists does not change which
     * buttons show.
     */
    public FriendRequestOptionsDialog setFriend(boolean friend) {
        isFriend = friend;

        return FriendRequestOptionsDialog.this;
    }

    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "FriendRequestOptionsDialog");
    }

    public interface OnOptionSelectedListener {
        void onShowProfile();

        void onAccept();

        void onDecline();

        void onCancel();
    }
}
