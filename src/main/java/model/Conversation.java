package model;

import java.io.Serializable;
import java.util.Date;

import app.util.AppUtils;

/**
 * One row of the conversations list. It is passed to ConversationActivity as the "conversation"
 * extra, so it is Serializable.
 */
public class Conversation implements Serializable {

    private final long id;
    private final long userId;
    private final int countryId;
    private final String username;
    private final String profilePicture;
    private final String lastMessageText;
    private Date lastMessageTime;
    private boolean ended;
    private boolean unread;

    /**
     * lastMessageTime is the server's UTC time string; null leaves the time unset until
     * setLastMessageTime is called.
     */
    public Conversation(long id, long userId, int countryId, String username, String profilePicture,
                        String lastMessageText, String lastMessageTime) {
        this.id = id;
        this.userId = userId;
        this.countryId = countryId;
        this.username = username;
        this.profilePicture = profilePicture;
        this.lastMessageText = lastMessageText;
        if (lastMessageTime != null) this.lastMessageTime = AppUtils.parseServerTime(lastMessageTime);
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    /**
     * Null when the last message is an image.
     */
    public String getLastMessage() {
        return lastMessageText;
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * The conversation list carries no gender, so this stays null.
     */
    public Boolean getGender() {
        return null;
    }

    /**
     * The conversation list carries no age, so this stays 0.
     */
    public int getAge() {
        return 0;
    }
}
