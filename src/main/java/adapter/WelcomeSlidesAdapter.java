/*
 * Binds welcome slides to pages that show a title, a description, a picture, a vector and a
 * background color. All of these are taken from the slide at that position and set again on every
 * bind.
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

import model.WelcomeSlide;

public class WelcomeSlidesAdapter extends RecyclerView.Adapter<WelcomeSlidesAdapter.WelcomeViewHolder> {

    private final List<WelcomeSlide> slides;

    public WelcomeSlidesAdapter(List<WelcomeSlide> slides) {
        this.slides = slides;
    }

    @NonNull
    @Override
    public WelcomeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WelcomeViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_welcome_slide,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull WelcomeViewHolder holder, int position) {
        WelcomeSlide slide = slides.get(position);
        holder.title.setText(slide.getTitle());
        // The title and the description get the same gray shadow: 0.5-pixel radius, offset 0.25
        // pixels right and down.
        holder.title.setShadowLayer(0.5f, 0.25f, 0.25f, Color.GRAY);

        holder.description.setText(slide.getDescription());
        holder.description.setShadowLayer(0.5f, 0.25f, 0.25f, Color.GRAY);

        // Each id must name an existing resource; the ids are resolved here on every bind.
        holder.image.setImageResource(slide.getImageResId());
        holder.vector.setImageResource(slide.getVectorResId());
        // setBackgroundResource takes a resource id, so the slide supplies the id of a color
        // resource rather than a color value.
        holder.backgroundView.setBackgroundResource(slide.getBackgroundColorResId());
    }

    @Override
    public int getItemCount() {
        return slides.size();
    }


    /**
     * Looks up its five views once, at inflation; the background_color view carries the slide's
     * color as its background.
     */
    static class WelcomeViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView description;
        AppCompatImageView image;
        AppCompatImageView vector;
        View backgroundView;

        WelcomeViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            image = itemView.findViewById(R.id.image);
            vector = itemView.findViewById(R.id.vector);
            backgroundView = itemView.findViewById(R.id.background_color);
        }
    }


}
