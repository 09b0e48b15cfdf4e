/*
 * A non-cancelable spinner dialog. newInstance turns off dismissal by back press and outside taps,
 * so the caller must dismiss it when its work ends.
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

public class LoadingDialog extends DialogFragment {
    public static LoadingDialog newInstance() {
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.setCancelable(false);

        return loadingDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_loading, container, false);

        DialogStyler.styleDefault(getDialog());

        return rootView;
    }

    public void showDialog(FragmentActivity activity) {
        // FragmentManager throws IllegalStateException when it can't commit, such as after the
        // activity's state is saved. Catching it means a failed show never reaches the caller.
        try {
            super.show(activity.getSupportFragmentManager(), "LoadingDialog");
        } catch (IllegalStateException exception) {
            // the dialog is simply not shown
        }
    }
}
