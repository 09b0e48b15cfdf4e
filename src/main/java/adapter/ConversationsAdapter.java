/*
 * Shows one row per conversation: the other user's round profile picture, name, optional country
 * flag, last message preview and its time. Unread conversations are drawn in bold and marked by a
 * status icon. onBindViewHolder reads every value from the Conversation at that position and sets
 * each view on every path, so a reused holder carries no leftovers. A tap passes the bound
 * Conversation to the listener set through setListener.
 */
package adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lantafen.BaseActivity;
import com.lantafen.R;
import com.lantafen.app.AppController;

import java.util.List;

import app.util.AppUtils;
import app.util.CircleTransform;
import model.Conversation;

public class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.ConversationViewHolder> {

    /**
     * Kept by reference and never changed here; the caller edits it and then notifies the adapter.
     */
    private final List<Conversation> conversations;
    /**
     * Used for the string lookup and date formatting during binding.
     */
    private final BaseActivity activity;
    /**
     * One transform and one typeface are created here and reused for every row instead of being
     * built on each bind.
     */
    private final CircleTransform circleTransform;
    private final Typeface typeface;
    private ConversationClickListener clickListener;

    public ConversationsAdapter(List<Conversation> conversations, BaseActivity activity) {
        this.conversations = conversations;
        this.activity = activity;
        circleTransform = new CircleTransform();
        typeface = AppUtils.getPtSansTypeface(activity);
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ConversationViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_conversations,
                        parent,
                        false
                )
        );
    }

    /**
     * The profile path is appended to a fixed base address and cropped to a circle by the shared
     * transform; the default picture shows while it loads.
     */
    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        Conversation conversation = conversations.get(position);
        // set profile image
        Picasso.get().load("https://app.example" + conversation.getProfilePicture())
                .placeholder(R.drawable.icon_default_profile_picture)
                .transform(circleTransform)
                .into(holder.profileImage);
        // set username
        holder.username.setText(conversation.getUsername());
        // set country flag
        if (conversation.getCountryId() != 0){
            // Flags come from the shared cache, keyed by the flag's drawable id. A country id of 0
            // means there is no flag to show.
            holder.countryFlag.setImageDrawable(AppController.drawableCache.get(app.flags.LanguageFlags.flagResources.get(conversation.getCountryId())));
            // Visibility is set on both paths because a reused holder may have been hidden for a
            // conversation with no flag.
            holder.countryFlag.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the flag's space in the layout.
            holder.countryFlag.setVisibility(View.INVISIBLE);
        }
        // set last message
        if (conversation.getLastMessage() == null){
            // A null last message is shown as the text of the photo string resource.
            holder.lastMessage.setText(activity.getString(R.string.photo));
        } else {
            holder.lastMessage.setText(conversation.getLastMessage());
        }
        // set status
        if (conversation.isUnread()){
            // Both branches set all three typefaces and the status visibility, so a reused holder
            // never keeps another row's bold or unread state.
            holder.username.setTypeface(typeface, Typeface.BOLD);
            holder.lastMessage.setTypeface(typeface, Typeface.BOLD);
            holder.time.setTypeface(typeface, Typeface.BOLD);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.username.setTypeface(typeface, Typeface.NORMAL);
            holder.lastMessage.setTypeface(typeface, Typeface.NORMAL);
            holder.time.setTypeface(typeface, Typeface.NORMAL);
            holder.status.setVisibility(View.INVISIBLE);
        }
        // set last message time
        holder.time.setText(AppUtils.formatChatDate(
                activity,
                conversation.getLastMessageTime()
        ));

        // The lambda captures the Conversation bound here, so the listener receives that object
        // directly. The handler calls the listener without a check, so setListener must run before
        // the first tap.
        holder.itemView.setOnClickListener(v -> onConversationClick(conversation, v));
    }

    private void onConversationClick(Conversation conversation, View v){
        clickListener.onClick(conversation);
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }


    /**
     * Finds its six views once; status is the unread marker that onBindViewHolder shows or hides.
     */
    static class ConversationViewHolder extends RecyclerView.ViewHolder {

        ImageView profileImage;
        TextView username;
        ImageView countryFlag;
        EmojiAppCompatTextView lastMessage;
        TextView time;
        ImageView status;


        ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profile_picture);
            username = itemView.findViewById(R.id.username);
            countryFlag = itemView.findViewById(R.id.country_flag);
            lastMessage = itemView.findViewById(R.id.last_message_text);
            time = itemView.findViewById(R.id.last_message_time);
            status = itemView.findViewById(R.id.status);
        }
    }


    public void setListener(ConversationClickListener listener) {
        this.clickListener = listener;
    }

    public interface ConversationClickListener {

        void onClick(Conversation conversation);
    }
}
