/*
 * Offers a choice between taking a photo and picking one from the gallery, and reports the pick to
 * an OnAttachmentOptionListener. The caller sets the listener before showDialog, through either
 * setListener or the public field. Each button dismisses the dialog first and then calls the
 * listener. Tapping the surrounding content closes it without a callback.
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

public class AddProfileAttachmentImageOptionsDialog extends DialogFragment {
    public OnAttachmentOptionListener listener;

    private void onCameraClicked(View view) {
        dismiss();

        listener.onCameraSelected();
    }

    private void onGalleryClicked(View view) {
        dismiss();

        listener.onGallerySelected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_options_add_profile_attachment_image, container, false);

        rootView.findViewById(R.id.content).setOnClickListener(this::onContentClicked);
        rootView.findViewById(R.id.camera).setOnClickListener(this::onCameraClicked);
        rootView.findViewById(R.id.gallery).setOnClickListener(this::onGalleryClicked);

        // Styling happens in two steps: styleOptions while the view is built, and styleOnStart in
        // onStart once the dialog has started.
        DialogStyler.styleOptions(getDialog());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        DialogStyler.styleOnStart(getDialog());
    }

    /**
     * Reached from taps on the content view, and closes without calling the listener.
     */
    private void onContentClicked(View view) {
        dismiss();
    }

    public AddProfileAttachmentImageOptionsDialog setListener(OnAttachmentOptionListener listener) {
        this.listener = listener;

        return AddProfileAttachmentImageOptionsDialog.this;
    }

    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "AddProfileAttachmentImageOptionsDialog");
    }

    public interface OnAttachmentOptionListener {
        void onCameraSelected();

        void onGallerySelected();
    }
}
