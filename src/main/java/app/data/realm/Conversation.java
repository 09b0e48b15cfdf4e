/*
 * Persists one conversation record through Realm: a numeric primary key, a username, a profile
 * picture string and the time of the last message. Each public getter and setter calls the
 * matching realmGet$ or realmSet$ method instead of touching a field. A subclass that overrides
 * those methods therefore changes what every accessor reads and writes. In this class they simply
 * read and write the private fields.
 */
package app.data.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lantafen_beans_realm_RealmConversationRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class Conversation extends RealmObject implements com_lantafen_beans_realm_RealmConversationRealmProxyInterface {

    /**
     * Realm primary key: no two stored Conversation objects may share an id, and an id never set
     * stays 0.
     */
    @PrimaryKey
    private long id;

    private String username;

    private String profilePicture;

    private Date lastMessageTime;

    /**
     * Realm requires this public no-argument constructor; when the instance is a RealmObjectProxy,
     * it is bound to its Realm context here, before any accessor runs.
     */
    public Conversation() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public long getId() {
        return realmGet$id();
    }

    public void setId(final long id) {
        realmSet$id(id);
    }

    public String getUsername() {
        return realmGet$username();
    }

    public void setUsername(final String username) {
        realmSet$username(username);
    }

    public String getProfilePicture() {
        return realmGet$profilePicture();
    }

    public void setProfilePicture(final String profilePicture) {
        realmSet$profilePicture(profilePicture);
    }

    public Date getLastMessageTime() {
        return realmGet$lastMessageTime();
    }

    public void setLastMessageTime(final Date lastMessageTime) {
        realmSet$lastMessageTime(lastMessageTime);
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public Date realmGet$lastMessageTime() {
        return lastMessageTime;
    }

    @Override
    public String realmGet$profilePicture() {
        return profilePicture;
    }

    @Override
    public String realmGet$username() {
        return username;
    }

    @Override
    public void realmSet$id(final long id) {
        this.id = id;
    }

    @Override
    public void realmSet$lastMessageTime(final Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    @Override
    public void realmSet$profilePicture(final String profilePicture) {
        this.profilePicture = profilePicture;
    }

    @Override
    public void realmSet$username(final String username) {
        this.username = username;
    }
}
