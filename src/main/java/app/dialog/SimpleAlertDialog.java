/*
 * Shows a plain text message with an okay button, configured fluently with withMessage,
 * withListener and withCancelable before showIn. Okay dismisses the dialog and then calls the
 * optional listener. showIn catches an IllegalStateException from show and logs it, so in that
 * case the dialog simply does not appear.
 */
package app.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;

import ui.DialogStyler;

public class SimpleAlertDialog extends DialogFragment {
    private String message;
    private OkayListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_simple_alert, container, false);

        ((TextView) view.findViewById(R.id.message)).setText(message);
        view.findViewById(R.id.okay).setOnClickListener(this::onOkayClicked);

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    private void onOkayClicked(View v) {
        dismiss();
        // With no listener set, okay only closes the dialog.
        if (listener != null) {
            listener.onOkay();
        }
    }

    public SimpleAlertDialog withCancelable(boolean cancelable) {
        // Passed straight to DialogFragment; false stops back presses and outside taps from
        // closing the dialog.
        setCancelable(cancelable);
        return this;
    }

    public SimpleAlertDialog withMessage(String message) {
        this.message = message;
        return this;
    }

    public SimpleAlertDialog withListener(OkayListener listener) {
        this.listener = listener;
        return this;
    }

    public void showIn(FragmentActivity activity) {
        try {
            show(activity.getSupportFragmentManager(), "SimpleAlertDialog");
        } catch (IllegalStateException e) {
            Log.w("SimpleAlertDialog", e.getMessage());
        }
    }

    public interface OkayListener {
        void onOkay();
    }
}
