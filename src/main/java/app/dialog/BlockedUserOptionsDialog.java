/*
 * Shows an options menu for a blocked user with a single unblock action. It is styled with
 * DialogStyler twice: styleOptions when the view is created and styleOnStart once the dialog has
 * started. Tapping unblock dismisses the dialog and then calls the listener given to withListener.
 * Tapping the content area only dismisses.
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

public class BlockedUserOptionsDialog extends DialogFragment {
    private BlockedUserOptionsListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_options_blocked_user, container, false);

        // A tap on the content view closes the menu and reports nothing to the listener.
        view.findViewById(R.id.content).setOnClickListener(this::onContentClicked);
        view.findViewById(R.id.unblock).setOnClickListener(this::onUnblockClicked);

        DialogStyler.styleOptions(getDialog());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        DialogStyler.styleOnStart(getDialog());
    }

    private void onContentClicked(View v) {
        dismiss();
    }

    private void onUnblockClicked(View v) {
        dismiss();
        // The listener is called without a null check, so withListener has to be given one before
        // the dialog is shown.
        listener.onUnblock();
    }

    public BlockedUserOptionsDialog withListener(BlockedUserOptionsListener listener) {
        this.listener = listener;
        return this;
    }

    public void showIn(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "BlockedUserOptionsDialog");
    }

    public interface BlockedUserOptionsListener {
        void onUnblock();
    }
}
