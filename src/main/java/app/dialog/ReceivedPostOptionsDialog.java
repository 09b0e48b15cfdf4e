/*
 * Options for a received post: show the profile, report, or block the user. Each option dismisses
 * the menu and then calls its listener method; tapping the content area only dismisses. The dialog
 * is styled with styleOptions on creation and styleOnStart on start.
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

public class ReceivedPostOptionsDialog extends DialogFragment {
    private ReceivedPostOptionsListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_options_received_post, container, false);

        // A tap on the content view closes the menu without notifying the listener.
        view.findViewById(R.id.content).setOnClickListener(this::onContentClicked);
        view.findViewById(R.id.show_profile).setOnClickListener(this::onShowProfileClicked);
        view.findViewById(R.id.report).setOnClickListener(this::onReportClicked);
        view.findViewById(R.id.block_user).setOnClickListener(this::onBlockClicked);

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

    private void onShowProfileClicked(View v) {
        dismiss();
        // There is no null check here, so withListener must be given a listener before any option
        // is tapped.
        listener.onShowProfile();
    }

    private void onReportClicked(View v) {
        dismiss();
        listener.onReport();
    }

    private void onBlockClicked(View v) {
        dismiss();
        listener.onBlock();
    }

    public ReceivedPostOptionsDialog withListener(ReceivedPostOptionsListener listener) {
        this.listener = listener;
        return this;
    }

    public void showIn(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "ReceivedPostOptionsDialog");
    }

    /**
     * Each method is called after the dialog has already dismissed itself.
     */
    public interface ReceivedPostOptionsListener {
        void onShowProfile();

        void onBlock();

        void onReport();
    }
}
