/*
 * Shows information about posts with a single okay button. It is styled with styleDefault when the
 * view is created and with styleOnStart once started. Because showIn makes it non-cancelable, it
 * closes only through okay, which dismisses and then calls the optional listener.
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

public class PostsInfoDialog extends DialogFragment {
    private OkayListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_posts_info, container, false);

        view.findViewById(R.id.okay).setOnClickListener(this::onOkayClicked);

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        DialogStyler.styleOnStart(getDialog());
    }

    private void onOkayClicked(View v) {
        dismiss();
        // With no listener set, okay just closes the dialog.
        if (listener != null) {
            listener.onOkay();
        }
    }

    public PostsInfoDialog withListener(OkayListener listener) {
        this.listener = listener;
        return this;
    }

    public void showIn(FragmentActivity activity) {
        // Must come before show, so even the first display ignores back presses and outside taps.
        setCancelable(false);
        show(activity.getSupportFragmentManager(), "PostsInfoDialog");
    }

    public interface OkayListener {
        void onOkay();
    }
}
