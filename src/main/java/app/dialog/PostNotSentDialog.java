/*
 * Tells the user that a post was not sent, with a single okay button. Back presses and outside
 * taps cannot close it. Okay dismisses the dialog and then calls the optional listener.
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

public class PostNotSentDialog extends DialogFragment {
    private OkayListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_post_not_sent, container, false);

        view.findViewById(R.id.okay).setOnClickListener(this::onOkayClicked);

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    private void onOkayClicked(View v) {
        dismiss();
        // The listener is optional; without one, okay only closes the dialog.
        if (listener != null) {
            listener.onOkay();
        }
    }

    public PostNotSentDialog withListener(OkayListener listener) {
        this.listener = listener;
        return this;
    }

    public void showIn(FragmentActivity activity) {
        // Applied before show, so okay is the only way to close the dialog.
        setCancelable(false);
        show(activity.getSupportFragmentManager(), "PostNotSentDialog");
    }

    public interface OkayListener {
        void onOkay();
    }
}
