/*
 * Lets the user crop and rotate a picked bitmap and returns the cropped result to an
 * OnImageCroppedListener. The caller sets the bitmap and listener, then calls showDialog. The
 * bitmap reaches the crop view in onStart, after onCreateView has found it. OK passes the crop and
 * closes; cancel just closes.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.canhub.cropper.CropImageView;
import com.lantafen.BaseActivity;
import com.lantafen.R;

import ui.DialogStyler;

public class PreviewProfilePictureDialog extends DialogFragment {
    private Bitmap bitmap;
    private OnImageCroppedListener listener;

    private CropImageView cropImageView;

    private void onOkClicked(View view) {
        // The crop reflects the view's current frame and rotation, and the listener runs before
        // the dialog closes.
        listener.onImageCropped(cropImageView.getCroppedImage());

        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_preview_profile_picture, container, false);

        cropImageView = rootView.findViewById(R.id.image);
        // The rectangle crop shape is set only on API 28 and above. Below that, the view keeps the
        // shape from its layout or the library default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        }

        rootView.findViewById(R.id.cancel).setOnClickListener(this::onCancelClicked);
        rootView.findViewById(R.id.rotate_left).setOnClickListener(this::onRotateLeftClicked);
        rootView.findViewById(R.id.okay).setOnClickListener(this::onOkClicked);

        DialogStyler.styleDefault(getDialog());

        return rootView;
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onRotateLeftClicked(View view) {
        // Each tap turns the image a quarter turn counterclockwise, so four taps bring it back.
        cropImageView.rotateImage(-90);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onStart() {
        super.onStart();

        DialogStyler.styleOnStart(getDialog());

        // Runs on every start, so the bitmap is set again each time the dialog starts.
        cropImageView.setImageBitmap(bitmap);
    }

    public PreviewProfilePictureDialog setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        return PreviewProfilePictureDialog.this;
    }

    public PreviewProfilePictureDialog setListener(OnImageCroppedListener listener) {
        this.listener = listener;

        return PreviewProfilePictureDialog.this;
    }

    public void showDialog(BaseActivity activity) {
        show(activity.getSupportFragmentManager(), "PreviewProfilePictureDialog");
    }

    public interface OnImageCroppedListener {
        void onImageCropped(Bitmap bitmap);
    }
}
