/*
 * Asks for a new username, prefilled with the value given to setUsername, and passes the trimmed
 * entry to UsernameListener when okay is tapped. setUsername and setListener must both run before
 * the dialog is shown. onCreateView reads initialUsername, and the click handler reads listener.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;

import ui.DialogStyler;

public class ChangeUsernameDialog extends DialogFragment {
    public UsernameListener listener;
    public String initialUsername;

    private void onOkayClick(EditText usernameEdit, View view) {
        dismiss();
        // Trimming turns an entry of only spaces into an empty string, which is passed on as is
        // and not replaced by null.
        listener.onUsernameChanged(usernameEdit.getText().toString().trim());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_change_username, container, false);
        EditText usernameEdit = v.findViewById(R.id.username);
        usernameEdit.setText(initialUsername);
        // Focus goes to the field so typing can start at once.
        usernameEdit.requestFocus();
        v.findViewById(R.id.okay).setOnClickListener(view -> onOkayClick(usernameEdit, view));
        DialogStyler.styleDefault(getDialog());
        return v;
    }

    public void setListener(UsernameListener listener) {
        this.listener = listener;
    }

    public void setUsername(String username) {
        this.initialUsername = username;
    }

    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "ChangeUsernameDialog");
    }

    public interface UsernameListener {
        void onUsernameChanged(String username);
    }
}
