package model;

import com.lantafen.app.AppController;

import app.flags.LanguageFlags;

/**
 * One recipient of a sent post and what became of it: 0 pending, 1 chatting, 2 skipped or
 * closed, 3 chat ended.
 */
public class Recipient {

    private final long id;
    private final String username;
    private final String profilePicture;
    private final int countryId;
    private final int status;

    public Recipient(long id, String username, String profilePicture, int countryId, int status) {
        this.id = id;
        this.username = username;
        this.profilePicture = profilePicture;
        this.countryId = countryId;
        this.status = status;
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

    public int getStatus() {
        return status;
    }
}
