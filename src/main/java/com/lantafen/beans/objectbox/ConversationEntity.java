/*
 * Plain ObjectBox-stored record of one conversation: an id plus username, picture reference and
 * last message time. It is read and written only through its getters and setters.
 */
package com.lantafen.beans.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;

@Entity
public class ConversationEntity {

    /**
     * With assignable = true the caller may set the id itself, and ConversationEntityCursor.put
     * writes the stored id back through setId.
     */
    @Id(assignable = true) private long id;
    private String username;
    private String profilePicture;
    /**
     * May be null, in which case the cursor leaves it out of the stored object.
     */
    private Date lastMessageTime;

    public long getId() {
        return id;
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getUsername() {
        return username;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
