package model;

import com.lantafen.app.AppController;

import app.flags.LanguageFlags;

/**
 * One friend of the account.
 */
public class Friend {

    private final long userId;
    private final String username;
    private final String profilePicture;
    private final int countryId;

    public Friend(long userId, String username, String profilePicture, int countryId) {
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
     * The friends list carries no gender, so this stays null.
     */
    public Boolean getGender() {
        return null;
    }

    public int getCountryId() {
        return countryId;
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
     * The friends list carries no activity time, so this stays 0.
     */
    public long getLastActivityTime() {
        return 0;
    }
}
