package model;

import com.lantafen.app.AppController;

import app.flags.LanguageFlags;

/**
 * A user who liked the account.
 */
public class LikeUser {

    private final long userId;
    private final String username;
    private final String profilePicture;
    private final int countryId;

    public LikeUser(long userId, String username, String profilePicture, int countryId) {
        this.userId = userId;
        this.username = username;
        this.profilePicture = profilePicture;
        this.countryId = countryId;
    }

    public long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    /**
     * The likers list carries no gender, so this stays null.
     */
    public Boolean getGender() {
        return null;
    }

    public int getCountryId() {
        return countryId;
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

    /**
     * The likers list carries no time, so this stays 0.
     */
    public long getTime() {
        return 0;
    }
}
