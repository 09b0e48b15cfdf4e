package model;

import com.lantafen.app.AppController;

import app.flags.LanguageFlags;

/**
 * A user who sent a gift, with how many times they sent it.
 */
public class GiftSender {

    private final long userId;
    private final String username;
    private final String profilePicture;
    private final int countryId;
    private int count;

    public GiftSender(long userId, String username, String profilePicture, int countryId) {
        this.userId = userId;
        this.username = username;
        this.profilePicture = profilePicture;
        this.countryId = countryId;
    }

    public GiftSender(long userId, String username, String profilePicture, int countryId, int count) {
        this(userId, username, profilePicture, countryId);
        this.count = count;
    }

    /**
     * The sender's user id.
     */
    public long getId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public int getCountryId() {
        return countryId;
    }

    /**
     * The gift list carries no gender, so this stays null.
     */
    public Boolean getGender() {
        return null;
    }

    public int getCount() {
        return count;
    }

    /**
     * The flag drawable id (the key of AppController.drawableCache), null for a country without a
     * flag.
     */
    public Integer getFlagKey() {
        return LanguageFlags.flagResources.get(countryId);
    }

    public String getCountryName() {
        return AppController.countryNames.get(countryId);
    }
}
