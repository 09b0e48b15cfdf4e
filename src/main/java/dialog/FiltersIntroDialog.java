package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;
import com.lantafen.app.AppController;

import ui.DialogStyler;

/**
 * One-time introduction to the post filters. It cannot be cancelled; okay records that the intro
 * was shown, so it does not appear again, and then calls the listener.
 */
public class FiltersIntroDialog extends DialogFragment {
    private OkayListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_filters_intro, container, false);

        view.findViewById(R.id.okay).setOnClickListener(this::onOkayClicked);

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    private void onOkayClicked(View v) {
        dismiss();
        AppController.preferences.edit().putBoolean("filters_are_introduced", true).apply();
        if (listener != null) {
            listener.onOkay();
        }
    }

    public FiltersIntroDialog withListener(OkayListener listener) {
        this.listener = listener;
        return this;
    }

    public void showIn(FragmentActivity activity) {
        setCancelable(false);
        show(activity.getSupportFragmentManager(), "FiltersIntroDialog");
    }

    public interface OkayListener {
        void onOkay();
    }
}
