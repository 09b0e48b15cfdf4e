/*
 * Shows a sheet of profile-picture choices and reports the tapped one to a listener supplied by
 * the caller. The caller sets it up with the chained setShowDelete and setListener before calling
 * showDialog. onCreateView reads showDelete once, when the view is built, and the click handlers
 * read listener at tap time. Each option dismisses the sheet and then makes exactly one listener
 * call, while a tap on the content area only dismisses.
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

public class ChangeProfilePictureOptionsDialog extends DialogFragment {
    private ProfilePictureOptionsListener listener;
    /**
     * Defaults to true, so the delete row is wired unless setShowDelete(false) is called before
     * the view is created.
     */
    private boolean showDelete = true;

    /**
     * Closes the sheet without any listener call, so a tap on the content area works as a cancel.
     */
    private void onContentClick(View v) {
        dismiss();
    }

    private void onGalleryClick(View v) {
        dismiss();
        listener.onGallerySelected();
    }

    private void onCameraClick(View v) {
        dismiss();
        listener.onCameraSelected();
    }

    private void onDeleteClick(View v) {
        dismiss();
        listener.onDeleteSelected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_options_change_profile_picture, container, false);
        v.findViewById(R.id.content).setOnClickListener(view -> onContentClick(view));
        v.findViewById(R.id.gallery).setOnClickListener(view -> onGalleryClick(view));
        v.findViewById(R.id.camera).setOnClickListener(view -> onCameraClick(view));
        if (showDelete) {
            v.findViewById(R.id.delete).setOnClickListener(view -> onDeleteClick(view));
        } else {
            // GONE takes the row out of the layout, so it needs no click handler.
            v.findViewById(R.id.delete).setVisibility(View.GONE);
        }
        DialogStyler.styleOptions(getDialog());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogStyler.styleOnStart(getDialog());
    }

    public ChangeProfilePictureOptionsDialog setShowDelete(boolean value) {
        showDelete = value;
        return this;
    }

    public ChangeProfilePictureOptionsDialog setListener(ProfilePictureOptionsListener listener) {
        this.listener = listener;
        return this;
    }

    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "ChangeProfilePictureOptionsDialog");
    }

    public interface ProfilePictureOptionsListener {
        void onGallerySelected();
        void onCameraSelected();
        void onDeleteSelected();
    }
}
