package model;

import com.lantafen.app.AppController;

import java.util.Date;

import app.flags.LanguageFlags;
import app.util.AppUtils;

/**
 * A received post with its sender. text, image and voice are each null when the post lacks them.
 */
public class Post {

    private final long id;
    private final String text;
    private final String image;
    private final String voice;
    private final Integer voiceSize;
    private final long userId;
    private final String username;
    private final int countryId;
    private final String profilePicture;
    private final Date time;

    /**
     * time is the server's UTC time string.
     */
    public Post(long id, String text, String image, String voice, Integer voiceSize, long userId,
                String username, int countryId, String profilePicture, String time) {
        this.id = id;
        this.text = text;
        this.image = image;
        this.voice = voice;
        this.voiceSize = voiceSize;
        this.userId = userId;
        this.username = username;
        this.countryId = countryId;
        this.profilePicture = profilePicture;
        this.time = AppUtils.parseServerTime(time);
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    /**
     * The server path of the voice clip, or null.
     */
    public String getVoice() {
        return voice;
    }

    /**
     * The clip's length in bytes, or null when the post has no voice.
     */
    public Integer getVoiceSize() {
        return voiceSize;
    }

    public long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public Date getTime() {
        return time;
    }

    public String getCountryName() {
        return AppController.countryNames.get(countryId);
    }

    /**
     * The flag drawable id (the key of AppController.drawableCache), null for a country without a
     * flag.
     */
    public Integer getFlagKey() {
        return LanguageFlags.flagResources.get(countryId);
    }

    /**
     * The received posts carry no profile info, so this is null.
     */
    public String getProfileInfo() {
        return null;
    }
}
