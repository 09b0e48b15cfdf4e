/*
 * Lists recipients with an avatar, username, flag, country and a status badge chosen from the
 * recipient's numeric status. The constructor takes a flag that selects either the
 * single-recipient layout or the regular one for every row. It also preloads all badge icons and
 * backgrounds, so binding only swaps shared drawables. onBindViewHolder maps statuses 0 to 3 onto
 * icon and circle-colour pairs and routes taps to the listener. The constructor is
 * package-private, so only code in this package can create the adapter.
 */
package adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lantafen.R;
import com.lantafen.app.AppController;

import java.util.List;

import app.util.CircleTransform;

import model.Recipient;

public class RecipientAdapter extends RecyclerView.Adapter<RecipientAdapter.RecipientViewHolder> {

    private final CircleTransform circleTransform = new CircleTransform();
    private final List<Recipient> recipients;
    /**
     * Fixed for the adapter's whole life. onCreateViewHolder reads it for every row, so all rows
     * use the same layout.
     */
    private final boolean singleRecipient;
    private final Drawable clockIcon;
    private final Drawable chatIcon;
    private final Drawable closeIcon;
    private final Drawable orangeCircle;
    private final Drawable lightGreenCircle;
    private final Drawable redCircle;
    private RecipientClickListener listener;

    RecipientAdapter(List<Recipient> recipients, Activity activity, boolean singleRecipient) {
        this.recipients = recipients;
        this.singleRecipient = singleRecipient;
        // Three icons and three circles combine into four badges, so the chat icon and the red
        // circle are each used by two statuses.
        clockIcon = ContextCompat.getDrawable(activity, R.drawable.icon_clock_outline);
        chatIcon = ContextCompat.getDrawable(activity, R.drawable.icon_chat_bubble);
        closeIcon = ContextCompat.getDrawable(activity, R.drawable.icon_close);
        orangeCircle = ContextCompat.getDrawable(activity, R.drawable.bg_circle_orange);
        lightGreenCircle = ContextCompat.getDrawable(activity, R.drawable.bg_circle_light_green);
        redCircle = ContextCompat.getDrawable(activity, R.drawable.bg_circle_red);
    }

    @Override
    public void onBindViewHolder(@NonNull RecipientViewHolder holder, int position) {
        Recipient recipient = recipients.get(position);
        // The picture path is appended to a fixed host prefix and cropped to a circle, with a gray
        // circle shown until it loads.
        Picasso.get().load("https://social.example" + recipient.getProfilePicture()).placeholder(R.drawable
                .bg_circle_high_transparent_gray).transform(circleTransform).into(holder.avatar);
        holder.username.setText(recipient.getUsername());
        holder.flag.setImageDrawable(AppController.drawableCache.get(recipient.getFlagKey()));
        holder.country.setText(recipient.getCountryName());
        // Status selects the badge: 0 is a clock on orange, 1 a chat bubble on light green, 2 a
        // close icon on red, and 3 a chat bubble on red. Any other value matches no case, so the
        // badge keeps whatever an earlier bind put in this recycled view.
        switch (recipient.getStatus()) {
            case 0:
                holder.status.setImageDrawable(clockIcon);
                holder.status.setBackground(orangeCircle);
                break;
            case 1:
                holder.status.setImageDrawable(chatIcon);
                holder.status.setBackground(lightGreenCircle);
                break;
            case 2:
                holder.status.setImageDrawable(closeIcon);
                holder.status.setBackground(redCircle);
                break;
            case 3:
                holder.status.setImageDrawable(chatIcon);
                holder.status.setBackground(redCircle);
                break;
        }
        holder.itemView.setOnClickListener(v -> onRecipientClicked(recipient, v));
    }

    @NonNull
    @Override
    public RecipientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts are inflated into the same holder type, so each must contain every id the
        // holder looks up.
        return new RecipientViewHolder(LayoutInflater.from(parent.getContext()).inflate(singleRecipient ?
                R.layout.item_single_recipient : R.layout.item_recipient, parent, false));
    }

    /**
     * The listener is called without a check, so setListener must come before any tap.
     */
    private void onRecipientClicked(Recipient recipient, View v) {
        listener.onRecipientClick(recipient);
    }

    public void setListener(RecipientClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return recipients.size();
    }

    public interface RecipientClickListener {
        void onRecipientClick(Recipient recipient);
    }

    /**
     * Caches the row's views so the per-bind work is only setting values.
     */
    static class RecipientViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        ImageView flag;
        TextView username;
        TextView country;
        ImageView status;

        RecipientViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.profile_picture);
            username = itemView.findViewById(R.id.username);
            country = itemView.findViewById(R.id.country_name);
            flag = itemView.findViewById(R.id.country_flag);
            status = itemView.findViewById(R.id.status);
        }
    }
}
