/*
 * Presents block and report options for a profile and reports the choice to an
 * OnProfileOptionListener set before showDialog. Each option dismisses the dialog first and then
 * calls the listener; tapping the content area just closes it. Styling is applied with
 * styleOptions when the view is built and with styleOnStart when the dialog starts.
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

public class ShowProfileOptionsDialog extends DialogFragment {
    private OnProfileOptionListener listener;

    /**
     * No result is returned; the listener alone decides what blocking does.
     */
    private void onBlockClicked(View view) {
        dismiss();

        listener.onBlock();
    }

    private void onReportClicked(View view) {
        dismiss();

        listener.onReport();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_options_show_profile, container, false);

        rootView.findViewById(R.id.content).setOnClickListener(this::onContentClicked);
        rootView.findViewById(R.id.block).setOnClickListener(this::onBlockClicked);
        rootView.findViewById(R.id.report).setOnClickListener(this::onReportClicked);

        DialogStyler.styleOptions(getDialog());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        DialogStyler.styleOnStart(getDialog());
    }

    /**
     * Closes with no listener call, so neither option is triggered.
     */
    private void onContentClicked(View view) {
        dismiss();
    }

    public ShowProfileOptionsDialog setListener(OnProfileOptionListener listener) {
        this.listener = listener;

        return ShowProfileOptionsDialog.this;
    }

    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "ShowProfileOptionsDialog");
    }

    public interface OnProfileOptionListener {
        void onBlock();

        void onReport();
    }
}
