package model;

import java.util.Date;

import app.util.AppUtils;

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
        this(id, conversationId, ownerId, text, image, AppUtils.parseServerTime(time));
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
}
