/*
 * Binds each slide item to a page that shows its description text and a vector image taken from a
 * resource id. The item list is read by position and never changed here.
 */
package adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.lantafen.R;

import java.util.List;

import model.PremiumAdItem;

public class PremiumAdSlidesAdapter extends RecyclerView.Adapter<PremiumAdSlidesAdapter.PremiumAdViewHolder> {

    private final List<PremiumAdItem> slides;

    public PremiumAdSlidesAdapter(List<PremiumAdItem> slides) {
        this.slides = slides;
    }

    @NonNull
    @Override
    public PremiumAdViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PremiumAdViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_premium_ad_slide,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull PremiumAdViewHolder holder, int position) {
        PremiumAdItem item = slides.get(position);
        holder.description.setText(item.getDescription());
        // Draws a gray shadow with a 0.5-pixel radius, offset 0.25 pixels right and down; it is
        // set again with the text on every bind.
        holder.description.setShadowLayer(0.5f, 0.25f, 0.25f, Color.GRAY);

        // getVectorResId must return an existing drawable resource id, which setImageResource
        // resolves on each bind.
        holder.vector.setImageResource(item.getVectorResId());
    }

    @Override
    public int getItemCount() {
        return slides.size();
    }


    /**
     * Looks up the description and both image views once, at inflation; onBindViewHolder fills the
     * description and the vector.
     */
    static class PremiumAdViewHolder extends RecyclerView.ViewHolder {

        TextView description;
        AppCompatImageView image;
        AppCompatImageView vector;

        PremiumAdViewHolder(@NonNull View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.description);
            image = itemView.findViewById(R.id.image);
            vector = itemView.findViewById(R.id.vector);
        }
    }


}
