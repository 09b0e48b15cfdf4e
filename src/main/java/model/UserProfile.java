package model;

import com.lantafen.app.AppController;

import java.io.Serializable;
import java.util.Date;

import app.flags.LanguageFlags;
import app.util.AppUtils;

/**
 * A user's profile card. It travels as the "user" extra between screens, so it is Serializable.
 * When no country name or flag was set, both are derived from countryId.
 */
public class UserProfile implements Serializable {

    private long id;
    private String username;
    private String profilePicture;
    private int countryId;
    private String countryName;
    private Integer flagKey;
    private Date lastSeen;
    private Boolean gender;
    private int age;
    private boolean friend;
    private String profileInfo;

    public UserProfile() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * A path on the server, or null when the user has no picture.
     */
    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getCountryName() {
        if (countryName != null) return countryName;
        return AppController.countryNames.get(countryId);
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * The flag drawable id, which is also the key of AppController.drawableCache. Null for a
     * country without a flag.
     */
    public Integer getFlagKey() {
        if (flagKey != null) return flagKey;
        return LanguageFlags.flagResources.get(countryId);
    }

    public void setFlagKey(Integer flagKey) {
        this.flagKey = flagKey;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    /**
     * The server sends UTC times such as "2021-03-04T10:20:30.000Z"; a value that does not parse
     * leaves lastSeen null.
     */
    public void setLastSeen(String lastSeen) {
        this.lastSeen = AppUtils.parseServerTime(lastSeen);
    }

    public void setGender(Boolean gender) {
        this.gender = gender;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public void setProfileInfo(String profileInfo) {
        this.profileInfo = profileInfo;
    }
}
