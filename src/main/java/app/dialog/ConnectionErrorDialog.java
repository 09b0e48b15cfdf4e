/*
 * Reports a connection failure in one of two layouts chosen by mode. Full mode offers cancel and
 * reload, while any other mode shows just an okay button. The dialog is made non-cancelable on
 * start, so the user must press a button. Cancel and reload notify the optional listener before
 * dismissing; okay only dismisses.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;

import java.util.Objects;

import ui.DialogStyler;

public class ConnectionErrorDialog extends DialogFragment {
    /**
     * Holds the default 0, which is also the starting value of mode. Any other value, such as
     * MODE_OKAY_ONLY, gives the okay-only layout.
     */
    public static int MODE_FULL;
    public static int MODE_OKAY_ONLY = 1;

    private ConnectionErrorListener listener;
    private int mode = MODE_FULL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_connection_error, container, false);

        view.findViewById(R.id.okay).setOnClickListener(this::onOkayClicked);
        view.findViewById(R.id.cancel).setOnClickListener(this::onCancelClicked);
        view.findViewById(R.id.reload).setOnClickListener(this::onReloadClicked);
        // Okay-only layout: show okay and hide cancel, reload and the splitter view.
        if (mode != MODE_FULL) {
            view.findViewById(R.id.okay).setVisibility(View.VISIBLE);
            view.findViewById(R.id.cancel).setVisibility(View.GONE);
            view.findViewById(R.id.reload).setVisibility(View.GONE);
            view.findViewById(R.id.splitter).setVisibility(View.GONE);
        }

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Applied each time the dialog starts, so back presses and taps outside cannot close it.
        setCancelable(false);
    }

    private void onOkayClicked(View v) {
        dismiss();
    }

    private void onCancelClicked(View v) {
        // The listener is optional; with none set, the button just closes the dialog.
        if (Objects.nonNull(listener)) {
            listener.onCancel();
        }
        dismiss();
    }

    private void onReloadClicked(View v) {
        if (Objects.nonNull(listener)) {
            listener.onReload();
        }
        dismiss();
    }

    public void showIfAlive(FragmentActivity activity) {
        // Nothing is shown once the activity has been destroyed.
        if (!activity.isDestroyed()) {
            show(activity.getSupportFragmentManager(), "ConnectionErrorDialog");
        }
    }

    public ConnectionErrorDialog withListener(ConnectionErrorListener listener) {
        this.listener = listener;
        return this;
    }

    public ConnectionErrorDialog withMode(int mode) {
        this.mode = mode;
        return this;
    }

    public interface ConnectionErrorListener {
        void onCancel();

        void onReload();
    }
}
