/*
 * Shows photos from a list of path strings, each loaded by Picasso against a fixed base address
 * with rounded corners, and passes the tapped path to a listener.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lantafen.R;

import java.util.List;

import app.util.RoundedTransformation;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder> {

    private final List<String> photos;
    /**
     * A single transform instance serves every load.
     */
    private final RoundedTransformation roundedTransform;
    private PhotoClickListener clickListener;

    public PhotosAdapter(List<String> photos) {
        this.photos = photos;
        roundedTransform = new RoundedTransformation();
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PhotoViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_photos,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        String photo = photos.get(position);

        // The placeholder shows until the download finishes. The same path string is what the
        // click listener receives later.
        Picasso.get().load("https://app.example" + photo)
                .placeholder(R.drawable.icon_image_place_holder)
                .transform(roundedTransform)
                .into(holder.image);

        // The handler calls the listener without a check, so setListener must run before the first
        // tap.
        holder.itemView.setOnClickListener(v -> onPhotoClick(photo, v));
    }

    private void onPhotoClick(String photo, View v) {
        clickListener.onClick(photo);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }

    public void setListener(PhotoClickListener listener) {
        this.clickListener = listener;
    }

    public interface PhotoClickListener {

        void onClick(String photo);
    }

}
