/*
 * Shows a remote image in a zoomable PhotoView, with an optional delete button. The caller sets
 * the image path, id and listener, then calls showDialog. onCreateView only finds views; onStart
 * either closes at once or starts the image load. A successful load hides the spinner and reveals
 * delete if a listener was set. Delete reports the id and closes.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.lantafen.R;
import com.lantafen.views.WhiteProgressBar;

import java.util.Objects;

import ui.DialogStyler;

public class ShowImageDialog extends DialogFragment {
    private PhotoView photoView;
    private FrameLayout mainContainer;
    private FrameLayout imageContainer;
    private WhiteProgressBar progressBar;
    private ImageView deleteButton;
    private String imageUrl;
    private long imageId;
    private OnDeleteListener listener;

    /**
     * Reports the id given to setImageId, which is 0 if it was never set.
     */
    private void onDeleteClicked(View view) {
        listener.onDelete(imageId);
        dismiss();
    }

    /**
     * Without a listener, the button stays as the layout leaves it. It is made visible only after
     * a successful load.
     */
    private void enableDeleteButton() {
        if (listener != null) {
            deleteButton.setVisibility(View.VISIBLE);

            deleteButton.setOnClickListener(this::onDeleteClicked);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_show_image, container, false);

        photoView = rootView.findViewById(R.id.image);
        mainContainer = rootView.findViewById(R.id.main_container);
        imageContainer = rootView.findViewById(R.id.image_container);
        progressBar = rootView.findViewById(R.id.image_progress);
        deleteButton = rootView.findViewById(R.id.delete_image);

        DialogStyler.styleDefault(getDialog());

        return rootView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onStart() {
        super.onStart();

        // A null path, or any path containing "default", closes the dialog before anything is
        // loaded or styled.
        if (Objects.isNull(imageUrl) || imageUrl.contains("default")) {
            dismiss();
        } else {
            DialogStyler.styleOnStart(getDialog());

            // The path is appended to a fixed host prefix. The spinner is hidden on both success
            // and error, but delete is offered only on success.
            Picasso.get().load("https://media.example" + imageUrl).into(photoView, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                    enableDeleteButton();
                }

                @Override
                public void onError(Exception e) {
                    progressBar.setVisibility(View.GONE);
                }
            });

            // Taps on the photo, on its container or on the outer container all close the dialog.
            photoView.setOnClickListener(this::onPhotoClicked);

            imageContainer.setOnClickListener(this::onImageContainerClicked);

            mainContainer.setOnClickListener(this::onMainContainerClicked);
        }
    }

    private void onPhotoClicked(View view) {
        dismiss();
    }

    private void onImageContainerClicked(View view) {
        dismiss();
    }

    private void onMainContainerClicked(View view) {
        dismiss();
    }

    public ShowImageDialog setImageId(long imageId) {
        this.imageId = imageId;

        return ShowImageDialog.this;
    }

    public ShowImageDialog setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;

        return ShowImageDialog.this;
    }

    public ShowImageDialog setListener(OnDeleteListener listener) {
        this.listener = listener;

        return ShowImageDialog.this;
    }

    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "ShowImageDialog");
    }

    public interface OnDeleteListener {
        void onDelete(long id);
    }
}
