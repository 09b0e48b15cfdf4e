/*
 * Asks why a profile is being reported, using a radio group of six reasons, and passes the chosen
 * reason text to ReportListener on confirm. onReasonChanged records the choice in reason and
 * reasonChosen as the selection changes, and onConfirmClick reads them. showDialog stores the
 * activity used for the alert toast, so it has to be the way the dialog is opened.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.BaseActivity;
import com.lantafen.R;

import ui.DialogStyler;

public class ReportDialog extends DialogFragment {
    public ReportListener listener;
    private BaseActivity activity;
    private String reason;
    private boolean reasonChosen = false;

    private void onReasonChanged(RadioGroup group, int id) {
        // Set before the id is matched, so an id outside the six cases still counts as a choice
        // while reason keeps its previous value.
        reasonChosen = true;

        if (id == R.id.fake_profile) {
            reason = "Fake Profile";
        } else if (id == R.id.commercial_profile) {
            reason = "Commercial Profile";
        } else if (id == R.id.inappropriate) {
            reason = "Inappropriate";
        } else if (id == R.id.scam) {
            reason = "Scam Profile";
        } else if (id == R.id.underage) {
            reason = "Underage";
        } else if (id == R.id.other) {
            reason = "Other";
        }
    }

    private void onConfirmClick(View v) {
        if (!reasonChosen) {
            // The dialog stays open after the alert so the user can still pick a reason.
            activity.showToastResource(R.string.report_alert);
            return;
        }

        dismiss();
        listener.onReasonSelected(reason);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_report, container, false);
        RadioGroup radioGroup = v.findViewById(R.id.reasons);
        radioGroup.setOnCheckedChangeListener((g, id) -> onReasonChanged(g, id));
        v.findViewById(R.id.cancel).setOnClickListener(view -> onCancelClick(view));
        v.findViewById(R.id.confirm).setOnClickListener(view -> onConfirmClick(view));
        DialogStyler.styleDefault(getDialog());
        return v;
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    public ReportDialog setListener(ReportListener listener) {
        this.listener = listener;
        return this;
    }

    public void showDialog(FragmentActivity activity) {
        // The cast requires a BaseActivity; any other activity throws ClassCastException here,
        // before the dialog is shown.
        this.activity = (BaseActivity) activity;
        show(activity.getSupportFragmentManager(), "ReportDialog");
    }

    public interface ReportListener {
        void onReasonSelected(String reason);
    }
}
