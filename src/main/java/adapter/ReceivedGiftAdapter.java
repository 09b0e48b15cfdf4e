/*
 * Shows received gifts as an image plus a count, ordered with the most-received gift first. The
 * constructor sorts the caller's list in place with compareByCount, so the order the caller sees
 * changes as well. Rows are bound by position. Taps reach the listener only after one has been
 * set.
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

import java.util.Collections;
import java.util.List;

import model.GiftSummary;

public class ReceivedGiftAdapter extends
        RecyclerView.Adapter<ReceivedGiftAdapter.ReceivedGiftViewHolder> {

    private final List<GiftSummary> gifts;
    private ReceivedGiftClickListener listener;

    public ReceivedGiftAdapter(List<GiftSummary> gifts) {
        this.gifts = gifts;
        // Sorted once, at construction. Later changes to the list keep whatever order they were
        // made in.
        sortByCount(gifts);
    }

    @Override
    public void onBindViewHolder(@NonNull ReceivedGiftViewHolder holder, int position) {
        GiftSummary gift = gifts.get(position);
        // The image path is joined to a fixed host prefix, with a placeholder shown until the
        // image loads.
        Picasso.get().load("https://social.example" + gift.getImage())
                .placeholder(R.drawable.icon_image_place_holder).into(holder.image);
        // The count is converted to a String so that setText does not treat it as a resource id.
        holder.count.setText(String.valueOf(gift.getCount()));
        holder.itemView.setOnClickListener(v -> onGiftClicked(gift, v));
    }

    @NonNull
    @Override
    public ReceivedGiftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ReceivedGiftViewHolder(LayoutInflater.from(parent.getContext())
                                                  .inflate(R.layout.item_received_gift, parent,
                                                           false));
    }

    private void onGiftClicked(GiftSummary gift, View v) {
        // Because of the null check, taps made before setListener is called are simply dropped.
        if (listener != null) listener.onGiftClick(gift);
    }

    // Highest count first
    private static int compareByCount(GiftSummary o1, GiftSummary o2) {
        // The arguments are swapped for descending order: counts 2, 7, 5 become 7, 5, 2.
        // Collections.sort is stable, so gifts with equal counts keep their relative order.
        return Integer.compare(o2.getCount(), o1.getCount());
    }

    private void sortByCount(List<GiftSummary> list) {
        Collections.sort(list, ReceivedGiftAdapter::compareByCount);
    }

    public void setListener(ReceivedGiftClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    public interface ReceivedGiftClickListener {
        void onGiftClick(GiftSummary gift);
    }

    static class ReceivedGiftViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView count;

        ReceivedGiftViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            count = itemView.findViewById(R.id.count);
        }
    }
}
