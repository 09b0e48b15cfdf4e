/*
 * Shows an options sheet for a sent post with delete and archive actions, each reported through
 * its own listener interface. hideArchive, withArchiveListener and withDeleteListener set up the
 * sheet before showDialog. onCreateView reads archiveHidden once, when it builds the view. Every
 * action dismisses before calling its listener, while a tap on the content area only dismisses.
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

public class SentPostOptionsDialog extends DialogFragment {
    /**
     * Only ever switched from false to true, by hideArchive; nothing turns it back.
     */
    private boolean archiveHidden = false;
    /**
     * Needed only when the archive row is shown, since a hidden row gets no click handler.
     */
    private ArchiveListener archiveListener;
    /**
     * Read on every delete tap, as the delete row is always wired.
     */
    private DeleteListener deleteListener;

    private void onContentClick(View v) {
        dismiss();
    }

    private void onArchiveClick(View v) {
        dismiss();
        archiveListener.onArchiveSelected();
    }

    private void onDeleteClick(View v) {
        dismiss();
        deleteListener.onDeleteSelected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_options_sent_post, container, false);
        v.findViewById(R.id.content).setOnClickListener(view -> onContentClick(view));
        v.findViewById(R.id.delete).setOnClickListener(view -> onDeleteClick(view));
        if (archiveHidden) {
            v.findViewById(R.id.archive).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.archive).setOnClickListener(view -> onArchiveClick(view));
        }
        DialogStyler.styleOptions(getDialog());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // styleOnStart runs each time the dialog starts, in addition to styleOptions in
        // onCreateView.
        DialogStyler.styleOnStart(getDialog());
    }

    public SentPostOptionsDialog hideArchive() {
        archiveHidden = true;
        return this;
    }

    public SentPostOptionsDialog withArchiveListener(ArchiveListener archiveListener) {
        this.archiveListener = archiveListener;
        return this;
    }

    public SentPostOptionsDialog withDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        return this;
    }

    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "SentPostOptionsDialog");
    }

    public interface ArchiveListener {
        void onArchiveSelected();
    }

    public interface DeleteListener {
        void onDeleteSelected();
    }
}
