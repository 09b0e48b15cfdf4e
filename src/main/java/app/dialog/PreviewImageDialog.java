/*
 * Shows a bitmap in a crop view where the user can rotate it and pick a square, landscape or
 * portrait crop shape, then hands the cropped bitmap to CropListener. The caller sets the bitmap,
 * minimum crop size, listener and send-icon option through the chained setters, then calls
 * showDialog, the only place activity is set. onCreateView uses that activity for drawables and
 * configures the crop view, and the bitmap itself is loaded in onStart. updateCropAspect resets
 * the highlight state of the three button fields on every shape change.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.canhub.cropper.CropImageView;
import com.lantafen.BaseActivity;
import com.lantafen.R;

import ui.DialogStyler;

public class PreviewImageDialog extends DialogFragment {
    private BaseActivity activity;
    private Bitmap bitmap;
    private CropListener listener;
    private int minCropSize;
    /**
     * Kept as a field because onStart and the click handlers reach it after onCreateView.
     */
    private CropImageView cropView;
    private LinearLayout squareButton;
    private LinearLayout landscapeButton;
    private LinearLayout portraitButton;
    private Drawable selectedBackground;
    private boolean useSendIcon = false;

    /**
     * All three highlights are cleared first, so only the chosen button ends up highlighted. An id
     * that matches none of the three leaves the ratio unchanged and no button highlighted.
     */
    private void updateCropAspect(int id) {
        squareButton.setBackground(null);
        landscapeButton.setBackground(null);
        portraitButton.setBackground(null);

        if (id == R.id.square_crop) {
            cropView.setAspectRatio(1, 1);
            squareButton.setBackground(selectedBackground);
        } else if (id == R.id.landscape_crop) {
            cropView.setAspectRatio(16, 9);
            landscapeButton.setBackground(selectedBackground);
        } else if (id == R.id.portrait_crop) {
            // 4:5 is width to height, so the frame is taller than it is wide.
            cropView.setAspectRatio(4, 5);
            portraitButton.setBackground(selectedBackground);
        }
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onRotateLeftClick(View v) {
        // Each tap turns the image a quarter turn counterclockwise, since a negative angle rotates
        // left.
        cropView.rotateImage(-90);
    }

    private void onSquareClick(View v) {
        updateCropAspect(v.getId());
    }

    private void onLandscapeClick(View v) {
        updateCropAspect(v.getId());
    }

    private void onPortraitClick(View v) {
        updateCropAspect(v.getId());
    }

    private void onOkayClick(View v) {
        // The listener receives the crop before the dialog is dismissed.
        listener.onCropped(cropView.getCroppedImage());
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost the caller's bitmap, listener and activity,
        // so it closes before its view is made.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_preview_image, container, false);
        cropView = v.findViewById(R.id.image);
        squareButton = v.findViewById(R.id.square_crop);
        landscapeButton = v.findViewById(R.id.landscape_crop);
        portraitButton = v.findViewById(R.id.portrait_crop);
        selectedBackground = ContextCompat.getDrawable(activity,
                R.drawable.bg_rounded_rectangle_high_transparent_white);
        // The same value sets the minimum width and the minimum height of the crop result.
        cropView.setMinCropResultSize(minCropSize, minCropSize);
        // The frame starts square, the same ratio the square button sets.
        cropView.setAspectRatio(1, 1);
        v.findViewById(R.id.cancel).setOnClickListener(view -> onCancelClick(view));
        v.findViewById(R.id.rotate_left).setOnClickListener(view -> onRotateLeftClick(view));
        squareButton.setOnClickListener(view -> onSquareClick(view));
        landscapeButton.setOnClickListener(view -> onLandscapeClick(view));
        portraitButton.setOnClickListener(view -> onPortraitClick(view));
        ImageView okay = v.findViewById(R.id.okay);
        if (useSendIcon) {
            // Only the icon changes; the button calls onOkayClick either way.
            okay.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_send));
        }
        okay.setOnClickListener(view -> onOkayClick(view));
        DialogStyler.styleDefault(getDialog());
        return v;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onStart() {
        super.onStart();
        DialogStyler.styleOnStart(getDialog());
        // The bitmap is applied each time the dialog starts, after the view and crop settings from
        // onCreateView are in place.
        cropView.setImageBitmap(bitmap);
    }

    public void showDialog(BaseActivity activity) {
        // Stored before show because onCreateView, which runs after show, needs it as the context
        // for drawables.
        this.activity = activity;
        show(activity.getSupportFragmentManager(), "PreviewImageDialog");
    }

    public PreviewImageDialog setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public PreviewImageDialog setMinCropSize(int value) {
        minCropSize = value;
        return this;
    }

    public PreviewImageDialog setListener(CropListener listener) {
        this.listener = listener;
        return this;
    }

    public PreviewImageDialog setUseSendIcon(boolean value) {
        useSendIcon = value;
        return this;
    }

    public interface CropListener {
        void onCropped(Bitmap bitmap);
    }
}
