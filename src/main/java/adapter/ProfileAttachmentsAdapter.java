/*
 * Shows a profile's photo attachments as rounded images; an item with no image is drawn as an add
 * icon instead. Taps and long presses on each item are reported to two listeners set from outside.
 * Binding chooses between a Picasso load and the local icon for each item, and both listeners
 * receive the bound PhotoItem itself.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lantafen.R;

import java.util.List;

import app.util.RoundedTransformation;
import model.PhotoItem;

public class ProfileAttachmentsAdapter extends RecyclerView.Adapter<ProfileAttachmentsAdapter.AttachmentViewHolder> {

    private final List<PhotoItem> attachments;
    private final RoundedTransformation roundedTransform;
    /**
     * Used only as the Context for loading the add icon.
     */
    private final Activity activity;
    private AttachmentClickListener clickListener;
    private AttachmentLongClickListener longClickListener;

    public ProfileAttachmentsAdapter(List<PhotoItem> attachments, Activity activity) {
        this.attachments = attachments;
        roundedTransform = new RoundedTransformation();
        this.activity = activity;
    }

    @NonNull
    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AttachmentViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_profile_attachments_image,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
        PhotoItem item = attachments.get(position);
        // For a non-null image path, the photo loads from the fixed base address with rounded
        // corners; no placeholder is set for this load.
        if (item.getImage() != null) {
            Picasso
                    .get()
                    .load("https://app.example" + item.getImage())
                    .transform(roundedTransform)
                    .into(holder.image);
        } else {
            // A recycled row may still have a photo loading; it must not land on the add icon.
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageDrawable(ContextCompat.getDrawable(
                    activity,
                    R.drawable.icon_add_profile_attachment_image
            ));
        }
        // Both lambdas capture the item bound here. The handlers call the listeners without a
        // check, so both setters must run before the first tap or long press.
        holder.itemView.setOnClickListener(v -> onItemClick(item, v));
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(item, v));
    }

    private void onItemClick(PhotoItem item, View v) {
        clickListener.onClick(item);
    }

    /**
     * Returning true consumes the long press, so releasing it does not also count as a tap.
     */
    private boolean onItemLongClick(PhotoItem item, View v) {
        longClickListener.onLongClick(item);
        return true;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    /**
     * Holds only the image view, which shows either the loaded photo or the add icon.
     */
    static class AttachmentViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        AttachmentViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }

    /**
     * Replacing a listener also affects rows that are already bound, because the handlers read the
     * field when the gesture happens.
     */
    public void setClickListener(AttachmentClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(AttachmentLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public interface AttachmentClickListener {

        void onClick(PhotoItem item);
    }

    public interface AttachmentLongClickListener {

        void onLongClick(PhotoItem item);
    }
}
