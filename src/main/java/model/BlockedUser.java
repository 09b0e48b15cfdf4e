package model;

import com.lantafen.app.AppController;

import app.flags.LanguageFlags;

/**
 * A user the account has blocked.
 */
public class BlockedUser {

    private final long id;
    private final String username;
    private final String profilePicture;
    private final int countryId;

    public BlockedUser(long id, String username, String profilePicture, int countryId) {
        this.id = id;
        this.username = username;
        this.profilePicture = profilePicture;
        this.countryId = countryId;
    }

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicture() {
        return profilePicture;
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
