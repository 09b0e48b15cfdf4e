/*
 * A non-cancelable dialog that shows a loading label with a percentage. The caller keeps the
 * instance and pushes values through setProgress.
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

public class ProgressDialog extends DialogFragment {
    private TextView messageView;

    public static ProgressDialog newInstance() {
        ProgressDialog progressDialog = new ProgressDialog();
        // Back press and outside taps can't close it, so the caller must dismiss it.
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_progress, container, false);

        messageView = rootView.findViewById(R.id.processing);

        DialogStyler.styleDefault(getDialog());

        return rootView;
    }

    public void setProgress(int progress) {
        // Calls made before onCreateView find no view and are dropped, and no value is kept for
        // later. With progress 40, the label reads the loading string, a space, then 40%.
        if (messageView != null) {
            String processing = getString(R.string.loading) + " " + progress + "%";
            messageView.setText(processing);
        }
    }

    public void showDialog(FragmentActivity activity) {
        super.show(activity.getSupportFragmentManager(), "ProgressDialog");
    }
}
