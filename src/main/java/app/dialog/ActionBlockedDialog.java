/*
 * Shows a one-button dialog with a caller-supplied message. The caller sets the text with the
 * fluent setMessage, then calls showDialog, and the OK button only dismisses it.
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

public class ActionBlockedDialog extends DialogFragment {
    private String message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_action_blocked, container, false);

        ((TextView) rootView.findViewById(R.id.message)).setText(message);

        rootView.findViewById(R.id.okay).setOnClickListener(this::onOkClicked);

        DialogStyler.styleDefault(getDialog());

        return rootView;
    }

    private void onOkClicked(View view) {
        dismiss();
    }

    public ActionBlockedDialog setMessage(String message) {
        this.message = message;

        return ActionBlockedDialog.this;
    }

    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "ActionBlockedDialog");
    }
}
