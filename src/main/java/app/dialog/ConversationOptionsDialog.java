/*
 * Presents the options for a conversation: end it, report, or block. Each option row dismisses the
 * menu and then calls the matching listener method, while a tap on the content area only
 * dismisses. Styling is applied with styleOptions at view creation and again with styleOnStart in
 * onStart.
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

public class ConversationOptionsDialog extends DialogFragment {
    private ConversationOptionsListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_options_conversation, container, false);

        // Tapping the content view closes the menu without notifying the listener.
        view.findViewById(R.id.content).setOnClickListener(this::onContentClicked);

        view.findViewById(R.id.end).setOnClickListener(this::onEndClicked);
        view.findViewById(R.id.report).setOnClickListener(this::onReportClicked);
        view.findViewById(R.id.block).setOnClickListener(this::onBlockClicked);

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

    private void onEndClicked(View v) {
        dismiss();
        // The listener is called without a null check, so withListener must be given one before
        // any option is tapped.
        listener.onEnd();
    }

    private void onReportClicked(View v) {
        dismiss();
        listener.onReport();
    }

    private void onBlockClicked(View v) {
        dismiss();
        listener.onBlock();
    }

    public ConversationOptionsDialog withListener(ConversationOptionsListener listener) {
        this.listener = listener;
        return this;
    }

    public void showIn(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "ConversationOptionsDialog");
    }

    /**
     * There is one callback per option row, and each is called after the dialog has dismissed
     * itself.
     */
    public interface ConversationOptionsListener {
        void onEnd();

        void onReport();

        void onBlock();
    }
}
