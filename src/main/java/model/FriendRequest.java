package model;

import com.lantafen.app.AppController;

import app.flags.LanguageFlags;

/**
 * A friend request, either sent by the account (isSent) or received by it.
 */
public class FriendRequest {

    private final long userId;
    private final boolean sent;
    private final String username;
    private final String profilePicture;
    private final int countryId;

    public FriendRequest(long userId, boolean isSent, String username, String profilePicture, int countryId) {
        this.userId = userId;
        this.sent = isSent;
        this.username = username;
        this.profilePicture = profilePicture;
        this.countryId = countryId;
    }

    /**
     * The other user of the request.
     */
    public long getUserId() {
        return userId;
    }

    /**
     * True when the account sent the request, false when it received it.
     */
    public boolean isSent() {
        return sent;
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
     * A pending request is not a friendship yet, and the list carries no such flag, so this stays
     * false.
     */
    public boolean isFriend() {
        return false;
    }
}
