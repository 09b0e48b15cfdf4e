/*
 * Lists gifts as rows of an image and a price, binding the Gift at each position and passing taps
 * to a GiftClickListener. The holder finds its two views once when it is created. onBindViewHolder
 * then reuses them for whichever gift the recycled row now shows.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lantafen.R;

import java.util.List;

import model.Gift;

public class GiftAdapter extends RecyclerView.Adapter<GiftAdapter.GiftViewHolder> {

    private final List<Gift> gifts;
    private GiftClickListener listener;

    public GiftAdapter(List<Gift> gifts) {
        this.gifts = gifts;
    }

    @Override
    public void onBindViewHolder(@NonNull GiftViewHolder holder, int position) {
        Gift gift = gifts.get(position);
        // The image path is appended to a fixed host prefix. The placeholder stays in place until
        // loading succeeds.
        Picasso.get().load("https://social.example" + gift.getImage())
                .placeholder(R.drawable.icon_image_place_holder).into(holder.image);
        // The price is turned into a String first, because TextView also has an int setText
        // overload that treats the number as a resource id.
        holder.price.setText(String.valueOf(gift.getPrice()));
        holder.itemView.setOnClickListener(v -> onGiftClicked(gift, v));
    }

    @NonNull
    @Override
    public GiftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GiftViewHolder(LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.item_gift, parent, false));
    }

    /**
     * There is no null check here, so the listener must be set before the first tap.
     */
    private void onGiftClicked(Gift gift, View v) {
        listener.onGiftClick(gift);
    }

    public void setListener(GiftClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    public interface GiftClickListener {
        void onGiftClick(Gift gift);
    }

    static class GiftViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView price;

        GiftViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            price = itemView.findViewById(R.id.price);

        }
    }
}
