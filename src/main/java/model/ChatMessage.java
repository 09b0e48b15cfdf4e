package model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One chat message in memory. text or image is null depending on the kind of message.
 */
public class ChatMessage {

    private final long id;
    private final long conversationId;
    private final long ownerId;
    private final String text;
    private final String image;
    private final Date time;

    /**
     * time is the server's UTC time string.
     */
    public ChatMessage(long id, long conversationId, long ownerId, String text, String image, String time) {
        this(id, conversationId, ownerId, text, image, parseServerTime(time));
    }

    public ChatMessage(long id, long conversationId, long ownerId, String text, String image, Date time) {
        this.id = id;
        this.conversationId = conversationId;
        this.ownerId = ownerId;
        this.text = text;
        this.image = image;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public long getConversationId() {
        return conversationId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public Date getTime() {
        return time;
    }

    // Server times are UTC; "T" becomes a space and the first 19 characters are kept.
    private static Date parseServerTime(String time) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return simpleDateFormat.parse(time.replaceAll("T", " ").substring(0, 19));
        } catch (ParseException ignore) {
            return null;
        }
    }
}
