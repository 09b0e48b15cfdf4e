/*
 * Tells the user that a new version exists and offers update or exit. The dialog is not
 * cancelable, so one of the two must be chosen. Both buttons end by calling finishAffinity on the
 * hosting activity; update first opens the Play Store through AppUtils.
 */
package app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;
import app.util.AppUtils;

import ui.DialogStyler;

public class NewVersionDialog extends DialogFragment {
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_new_version, container, false);
        // Taken again here, as a dialog recreated by the system was never given it by showIn.
        activity = requireActivity();

        view.findViewById(R.id.update).setOnClickListener(this::onUpdateClicked);
        view.findViewById(R.id.exit).setOnClickListener(this::onExitClicked);

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    private void onUpdateClicked(View v) {
        dismiss();

        AppUtils.openPlayStore(activity);
        // finishAffinity finishes this activity and those below it in the task with the same
        // affinity, so the app's screens close once the store has been opened.
        activity.finishAffinity();
    }

    private void onExitClicked(View v) {
        dismiss();

        activity.finishAffinity();
    }

    public void showIn(FragmentActivity activity) {
        this.activity = activity;
        // Set before show, so the dialog is non-cancelable from its very first display.
        setCancelable(false);
        show(activity.getSupportFragmentManager(), "NewVersionDialog");
    }
}
