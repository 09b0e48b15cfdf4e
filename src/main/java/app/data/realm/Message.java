/*
 * Persists one chat message through Realm: its id, text and image strings, an ownerId, a sent time
 * and the id of the conversation it belongs to. The conversation is linked only by the numeric
 * conversationId, not by a Realm object reference, so finding a conversation's messages means
 * matching on that field. Every public accessor goes through a realmGet$ or realmSet$ method, and
 * only those methods touch the fields, so a proxy subclass overriding them redirects all reads and
 * writes.
 */
package app.data.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lantafen_beans_realm_RealmMessageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class Message extends RealmObject implements com_lantafen_beans_realm_RealmMessageRealmProxyInterface {

    /**
     * Holds the exact name of the conversationId field; a string that names a field, as Realm
     * queries take, must match it exactly, so renaming the field without updating this text leaves
     * the two out of step.
     */
    public static String CONVERSATION_ID = "conversationId";

    /**
     * Primary key; must be unique among stored Message objects.
     */
    @PrimaryKey
    private long id;

    private String text;

    private String image;

    private long ownerId;

    private long conversationId;

    private Date time;

    /**
     * Public no-argument constructor Realm requires; a RealmObjectProxy instance is attached to
     * its Realm context here, before any accessor is called.
     */
    public Message() {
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

    public String getText() {
        return realmGet$text();
    }

    public void setText(final String text) {
        realmSet$text(text);
    }

    public String getImage() {
        return realmGet$image();
    }

    public void setImage(final String image) {
        realmSet$image(image);
    }

    public long getOwnerId() {
        return realmGet$ownerId();
    }

    public void setOwnerId(final long ownerId) {
        realmSet$ownerId(ownerId);
    }

    public long getConversationId() {
        return realmGet$conversationId();
    }

    public void setConversationId(final long conversationId) {
        realmSet$conversationId(conversationId);
    }

    public Date getTime() {
        return realmGet$time();
    }

    public void setTime(final Date time) {
        realmSet$time(time);
    }

    @Override
    public long realmGet$conversationId() {
        return conversationId;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$image() {
        return image;
    }

    @Override
    public long realmGet$ownerId() {
        return ownerId;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public Date realmGet$time() {
        return time;
    }

    @Override
    public void realmSet$conversationId(final long conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public void realmSet$id(final long id) {
        this.id = id;
    }

    @Override
    public void realmSet$image(final String image) {
        this.image = image;
    }

    @Override
    public void realmSet$ownerId(final long ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public void realmSet$text(final String text) {
        this.text = text;
    }

    @Override
    public void realmSet$time(final Date time) {
        this.time = time;
    }
}
