/*
 * Explains recipients with a single okay button, and okay records in shared preferences that the
 * explanation was shown. Only okay writes the flag. The dialog stays cancelable, so closing it
 * with a back press or an outside tap leaves the flag unset.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;
import com.lantafen.app.AppController;

import ui.DialogStyler;

public class RecipientsInfoDialog extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_recipients_info, container, false);

        view.findViewById(R.id.okay).setOnClickListener(this::onOkayClicked);

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    private void onOkayClicked(View v) {
        AppController.preferences.edit()
                .putBoolean("recipients_info_dialog_is_displayed", true)
                .apply();
        dismiss();
    }

    public void showIn(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "RecipientsInfoDialog");
    }
}
