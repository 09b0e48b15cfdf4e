/*
 * Displays a message with confirm and cancel buttons, set up fluently with withMessage and
 * withConfirmListener before showIn. Both buttons dismiss first and then notify. Confirm always
 * calls confirmListener, while cancel calls cancelListener only when one is present.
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

public class ConfirmationDialog extends DialogFragment {
    private String message;
    private ConfirmListener confirmListener;
    private CancelListener cancelListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirmation, container, false);

        ((TextView) view.findViewById(R.id.message)).setText(this.message);
        view.findViewById(R.id.confirm).setOnClickListener(this::onConfirmClicked);
        view.findViewById(R.id.cancel).setOnClickListener(this::onCancelClicked);

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    private void onConfirmClicked(View v) {
        dismiss();
        // There is no null check here, so a confirm listener is required before the dialog is
        // shown.
        confirmListener.onConfirm();
    }

    private void onCancelClicked(View v) {
        dismiss();
        // Cancel also works with no listener set; in that case it only closes the dialog.
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    public ConfirmationDialog withMessage(String message) {
        this.message = message;
        return this;
    }

    public ConfirmationDialog withConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    public void showIn(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "ConfirmationDialog");
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }
}
