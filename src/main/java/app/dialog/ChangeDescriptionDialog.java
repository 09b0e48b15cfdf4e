/*
 * Lets the user edit a description in an emoji-capable text field, prefilled from setDescription.
 * On okay it hands the cleaned text to the listener. Cleaning trims the text and collapses runs of
 * blank lines, so the listener never receives leading or trailing whitespace.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.emoji.widget.EmojiAppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;

import ui.DialogStyler;

public class ChangeDescriptionDialog extends DialogFragment {
    public DescriptionListener listener;
    public String description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_description, container, false);

        EmojiAppCompatEditText description = view.findViewById(R.id.description);
        // With no description set, the field keeps whatever the layout gives it.
        if (this.description != null) {
            description.setText(this.description);
        }
        description.requestFocus();

        view.findViewById(R.id.okay).setOnClickListener(v -> onOkayClicked(description, v));

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    private void onOkayClicked(EmojiAppCompatEditText editText, View v) {
        dismiss();
        // Trimming comes first. Then each run of lines holding only spaces or tabs shrinks to one
        // newline, so "a\n\n\nb" becomes "a\n\nb", leaving at most one empty line between
        // paragraphs.
        listener.onSubmit(editText.getText().toString().trim()
                .replaceAll("(?m)^([ \t]*\r?\n)+", "\n"));
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setListener(DescriptionListener listener) {
        this.listener = listener;
    }

    public void showIn(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "ChangeDescriptionDialog");
    }

    public interface DescriptionListener {
        void onSubmit(String newDescription);
    }
}
