/*
 * Shows who sent gifts. Each row binds one GiftSender's circular avatar, username, country flag
 * and name, and the number of gifts that sender sent. The holder looks up its views once.
 * onBindViewHolder fills them from the sender at that position and routes a tap through
 * onSenderClicked to the listener. The sender list is kept by reference and shown in the order it
 * was given.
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
import com.lantafen.app.AppController;

import java.util.List;

import app.util.CircleTransform;

import model.GiftSender;

public class GiftSendersAdapter extends
        RecyclerView.Adapter<GiftSendersAdapter.GiftSenderViewHolder> {

    /**
     * One circle-crop transform is shared by all avatar loads.
     */
    private final CircleTransform circleTransform = new CircleTransform();
    private final List<GiftSender> senders;
    private GiftSenderClickListener listener;

    public GiftSendersAdapter(List<GiftSender> senders) {
        this.senders = senders;
    }

    @Override
    public void onBindViewHolder(@NonNull GiftSenderViewHolder holder, int position) {
        GiftSender sender = senders.get(position);
        // The picture path is joined to a fixed host prefix. The gray circle placeholder covers
        // loading and failure.
        Picasso.get().load("https://social.example" + sender.getProfilePicture()).placeholder(R.drawable
                .bg_circle_high_transparent_gray).transform(circleTransform).into(holder.avatar);
        holder.username.setText(sender.getUsername());
        // The flag comes from the app-wide drawable cache, keyed by the sender's flag key.
        holder.flag.setImageDrawable(AppController.drawableCache.get(sender.getFlagKey()));
        holder.country.setText(sender.getCountryName());
        // The count is converted to a String so that setText does not read the number as a
        // resource id.
        holder.count.setText(String.valueOf(sender.getCount()));
        holder.itemView.setOnClickListener(v -> onSenderClicked(sender, v));
    }

    @NonNull
    @Override
    public GiftSenderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GiftSenderViewHolder(LayoutInflater.from(parent.getContext())
                                                .inflate(R.layout.item_gift_senders, parent, false));
    }

    /**
     * The listener is called directly, so setListener must be called before rows can be tapped.
     */
    private void onSenderClicked(GiftSender sender, View v) {
        listener.onSenderClick(sender);
    }

    public void setListener(GiftSenderClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return senders.size();
    }

    public interface GiftSenderClickListener {
        void onSenderClick(GiftSender sender);
    }

    static class GiftSenderViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView username;
        TextView country;
        ImageView flag;
        TextView count;

        GiftSenderViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.profile_picture);
            username = itemView.findViewById(R.id.username);
            country = itemView.findViewById(R.id.country_name);
            flag = itemView.findViewById(R.id.country_flag);
            count = itemView.findViewById(R.id.count);
        }
    }
}
