/*
 * Holds one stored chat message: its id, time, text, image reference, conversation id and owner
 * id. It can be filled by copying from a Message or from explicit values. Afterwards only the id
 * can change, through setId, which MessageEntityCursor.put uses.
 */
package com.lantafen.beans.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;

import app.data.realm.Message;

/**
 * There is no no-argument constructor. Objects are built either from Message or from all six
 * field values.
 */
@Entity
public class MessageEntity {

    @Id(assignable = true) private long id;
    private Date time;
    private String text;
    private String image;
    private long conversationId;
    private long ownerId;

    /**
     * Copies all six fields at once. messageData must not be null, because its getters are called
     * directly.
     */
    public MessageEntity(Message messageData) {
        this.id = messageData.getId();
        this.conversationId = messageData.getConversationId();
        this.ownerId = messageData.getOwnerId();
        this.text = messageData.getText();
        this.image = messageData.getImage();
        this.time = messageData.getTime();
    }

    public long getConversationId() {
        return conversationId;
    }

    public long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getText() {
        return text;
    }

    public java.util.Date getTime() {
        return time;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Arguments come in the order id, conversationId, ownerId, text, image, time, which differs
     * from the order the fields are declared in.
     */
    public MessageEntity(long id, long conversationId, long ownerId, String text, String image, java.util.Date time) {
        this.id = id;
        this.conversationId = conversationId;
        this.ownerId = ownerId;
        this.text = text;
        this.image = image;
        this.time = time;
    }
}
