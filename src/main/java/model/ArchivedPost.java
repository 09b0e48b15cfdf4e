package model;

import java.util.Date;
import java.util.List;

import app.util.AppUtils;

/**
 * A post the user sent or archived, with its recipients. equals is Object's identity, so a list
 * removes exactly the instance it holds.
 */
public class ArchivedPost {

    private long id;
    private String text;
    private String image;
    private String voice;
    private Integer voiceSize;
    private Date time;
    private boolean direct;
    private List<Recipient> recipients;

    public ArchivedPost() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * The server path of the voice clip, or null for a post without voice.
     */
    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    /**
     * The clip's length in bytes; null when the post has no voice.
     */
    public Integer getVoiceSize() {
        return voiceSize;
    }

    public void setVoiceSize(int voiceSize) {
        this.voiceSize = voiceSize;
    }

    public Date getTime() {
        return time;
    }

    /**
     * time is the server's UTC time string.
     */
    public void setTime(String time) {
        this.time = AppUtils.parseServerTime(time);
    }

    /**
     * True when the post was sent to one chosen user rather than by filters.
     */
    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<Recipient> recipients) {
        this.recipients = recipients;
    }
}
