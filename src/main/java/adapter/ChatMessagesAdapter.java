/*
 * Renders a chat as rows in four layouts: text or image content, each placed left or right
 * depending on whether the current user sent the message. getItemViewType picks a type code per
 * message, and RecyclerView passes that code to onCreateViewHolder to inflate the matching holder.
 * onBindViewHolder derives the same code again from the position and casts the holder to match.
 * Each bind method fills the time and content and wires taps and long presses to two listeners set
 * from outside, which receive only the message. The message list is the one given to the
 * constructor; addMessage appends to it and notifies the view.
 */
package adapter;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lantafen.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import model.ChatMessage;

public class ChatMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so messages added through addMessage also appear in the
     * caller's list, and changes made elsewhere need a notify call to show.
     */
    private final List<ChatMessage> messages;
    /**
     * Compared with each message's owner id to choose the side; an equal id puts the row on the
     * right.
     */
    private final long currentUserId;

    /**
     * Built once in the constructor, so a change to the device's 12/24-hour setting shows only in
     * an adapter created after it.
     */
    private final SimpleDateFormat timeFormat;

    /**
     * Both listeners start null and are set through the setters below. The handlers call them
     * without a check, so they must be set before a row can be tapped or long-pressed.
     */
    private MessageClickListener clickListener;
    private MessageLongClickListener longClickListener;

    /**
     * Type codes shared by getItemViewType and onCreateViewHolder, each pairing a content kind
     * with a side. onCreateViewHolder maps any code other than 0, 1 or 2 to the right-side image
     * layout.
     */
    private static final int VIEW_TYPE_TEXT_LEFT = 0;
    private static final int VIEW_TYPE_TEXT_RIGHT = 1;
    private static final int VIEW_TYPE_IMAGE_LEFT = 2;
    private static final int VIEW_TYPE_IMAGE_RIGHT = 3;


    public ChatMessagesAdapter(Activity activity, List<ChatMessage> messages, long currentUserId) {
        this.messages = messages;
        this.currentUserId = currentUserId;
        String timeFormat;
        // The pattern follows the device's 24-hour setting: 14:05 prints as "14:05" in 24-hour
        // mode and as "02:05 PM" otherwise, with the wording of the "aa" marker following the
        // default locale.
        if (DateFormat.is24HourFormat(activity)){
            timeFormat = "HH:mm";
        } else {
            timeFormat = "hh:mm aa";
        }
        this.timeFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());
    }

    /**
     * A non-null text means a text row; anything else is treated as an image row. Messages whose
     * sender equals currentUserId go on the right side and all others on the left.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage chatMessage = messages.get(position);
        if (chatMessage.getText() != null){
            if (chatMessage.getOwnerId() != currentUserId){
                return VIEW_TYPE_TEXT_LEFT;
            } else {
                return VIEW_TYPE_TEXT_RIGHT;
            }
        } else {
            if (chatMessage.getOwnerId() != currentUserId){
                return VIEW_TYPE_IMAGE_LEFT;
            } else {
                return VIEW_TYPE_IMAGE_RIGHT;
            }
        }
    }

    /**
     * Appends at the end and notifies only that one position, so RecyclerView binds just the new
     * row instead of redrawing the whole list.
     */
    public void addMessage(ChatMessage chatMessage){
        messages.add(chatMessage);
        // After the add the list holds n + 1 items, so the new message sits at index n. With three
        // messages already shown, the fourth is reported as inserted at index 3.
        notifyItemInserted(getItemCount() - 1);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Marks this holder as not recyclable, so RecyclerView does not return it to its pool for
        // reuse by other positions while the flag is false.
        holder.setIsRecyclable(false);
        // Recomputes the type from the position rather than reading it from the holder. The casts
        // below hold because onCreateViewHolder built the holder for this same type code.
        switch(getItemViewType(position)){
            case VIEW_TYPE_TEXT_LEFT:
                bindTextLeft((TextLeftHolder) holder, messages.get(position));
                break;
            case VIEW_TYPE_TEXT_RIGHT:
                bindTextRight((TextRightHolder) holder, messages.get(position));
                break;
            case VIEW_TYPE_IMAGE_LEFT:
                bindImageLeft((ImageLeftHolder) holder, messages.get(position));
                break;
            case VIEW_TYPE_IMAGE_RIGHT:
                bindImageRight((ImageRightHolder) holder, messages.get(position));
                break;
        }
    }

    /**
     * The lambdas capture this message, so the listener receives the message of the row that was
     * pressed. Both listeners on the container are replaced on every bind.
     */
    private void bindTextLeft(TextLeftHolder holder, final ChatMessage chatMessage){
        holder.timeView.setText(timeFormat.format(chatMessage.getTime()));
        holder.textView.setText(chatMessage.getText());

        holder.container.setOnClickListener(v -> onTextLeftClick(chatMessage, v));
        holder.container.setOnLongClickListener(v -> onTextLeftLongClick(chatMessage, v));
    }

    /**
     * Same steps as bindTextLeft for the right-side layout; both sides report to the same two
     * listeners.
     */
    private void bindTextRight(TextRightHolder holder, final ChatMessage chatMessage){
        holder.timeView.setText(timeFormat.format(chatMessage.getTime()));
        holder.textView.setText(chatMessage.getText());

        holder.container.setOnClickListener(v -> onTextRightClick(chatMessage, v));
        holder.container.setOnLongClickListener(v -> onTextRightLongClick(chatMessage, v));
    }

    private void bindImageLeft(ImageLeftHolder holder, final ChatMessage chatMessage){
        // The message's image path is appended to a fixed base address, and the placeholder shows
        // until Picasso finishes loading into the view. Only messages with null text reach this
        // method, so image rows show no text.
        Picasso.get().load("https://app.example" + chatMessage.getImage()).placeholder(R.drawable.icon_image_place_holder).into(holder.imageView);
        holder.timeView.setText(timeFormat.format(chatMessage.getTime()));

        holder.container.setOnClickListener(v -> onImageLeftClick(chatMessage, v));
        holder.container.setOnLongClickListener(v -> onImageLeftLongClick(chatMessage, v));
    }

    /**
     * Forwards only the message, so the listener cannot tell which side or layout was tapped.
     */
    private void onTextLeftClick(ChatMessage chatMessage, View v){
        clickListener.onClick(chatMessage);
    }

    /**
     * Returning true consumes the long press, so releasing it does not also count as a tap.
     */
    private boolean onTextLeftLongClick(ChatMessage chatMessage, View v){
        longClickListener.onLongClick(chatMessage);
        return true;
    }

    private void onImageLeftClick(ChatMessage chatMessage, View v){
        clickListener.onClick(chatMessage);
    }

    private boolean onImageLeftLongClick(ChatMessage chatMessage, View v){
        longClickListener.onLongClick(chatMessage);
        return true;
    }

    private void onTextRightClick(ChatMessage chatMessage, View v){
        clickListener.onClick(chatMessage);
    }

    private boolean onTextRightLongClick(ChatMessage chatMessage, View v){
        longClickListener.onLongClick(chatMessage);
        return true;
    }

    private void onImageRightClick(ChatMessage chatMessage, View v){
        clickListener.onClick(chatMessage);
    }

    private boolean onImageRightLongClick(ChatMessage chatMessage, View v){
        longClickListener.onLongClick(chatMessage);
        return true;
    }

    /**
     * Mirror of bindImageLeft for the current user's own image messages.
     */
    private void bindImageRight(ImageRightHolder holder, final ChatMessage chatMessage){
        Picasso.get().load("https://app.example" + chatMessage.getImage()).placeholder(R.drawable.icon_image_place_holder).into(holder.imageView);
        holder.timeView.setText(timeFormat.format(chatMessage.getTime()));

        holder.container.setOnClickListener(v -> onImageRightClick(chatMessage, v));
        holder.container.setOnLongClickListener(v -> onImageRightLongClick(chatMessage, v));
    }

    /**
     * viewType is the code returned by getItemViewType. Each layout is inflated with attachToRoot
     * false because RecyclerView adds the row to the parent itself.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType){
            case VIEW_TYPE_TEXT_LEFT:
                return new TextLeftHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_messages_left, parent, false));
            case VIEW_TYPE_TEXT_RIGHT:
                return new TextRightHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_messages_right, parent, false));
            case VIEW_TYPE_IMAGE_LEFT:
                return new ImageLeftHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_messages_left, parent, false));
            // Covers VIEW_TYPE_IMAGE_RIGHT and any other code, so this method always returns a
            // holder.
            default:
                return new ImageRightHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_messages_right, parent, false));
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }



    /**
     * Holders look up their views once at creation, so binding only sets values. Both text holders
     * read the ids text_time, text and container from their own layout files.
     */
    static class TextLeftHolder extends RecyclerView.ViewHolder {

        TextView timeView;
        EmojiAppCompatTextView textView;
        LinearLayout container;

        TextLeftHolder(@NonNull View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.text_time);
            textView = itemView.findViewById(R.id.text);
            container = itemView.findViewById(R.id.container);
        }
    }

    static class TextRightHolder extends RecyclerView.ViewHolder {

        TextView timeView;
        EmojiAppCompatTextView textView;
        LinearLayout container;

        TextRightHolder(@NonNull View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.text_time);
            textView = itemView.findViewById(R.id.text);
            container = itemView.findViewById(R.id.container);
        }
    }

    /**
     * Image holders use the ids image and image_time. Their container is a FrameLayout, where the
     * text holders use a LinearLayout.
     */
    static class ImageLeftHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView timeView;
        FrameLayout container;

        ImageLeftHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            timeView = itemView.findViewById(R.id.image_time);
            container = itemView.findViewById(R.id.container);
        }
    }

    static class ImageRightHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView timeView;
        FrameLayout container;

        ImageRightHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            timeView = itemView.findViewById(R.id.image_time);
            container = itemView.findViewById(R.id.container);
        }
    }


    /**
     * Replacing the listener also affects rows that are already bound, because the handlers read
     * the field when the gesture happens.
     */
    public void setClickListener(MessageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(MessageLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Receives the tapped message, with no position or view attached.
     */
    public interface MessageClickListener {

        void onClick(ChatMessage chatMessage);
    }

    public interface MessageLongClickListener {

        void onLongClick(ChatMessage chatMessage);
    }
}
