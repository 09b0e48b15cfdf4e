/*
 * Persists a single image string under a unique numeric id through Realm, with accessors that
 * delegate to realmGet$ and realmSet$ methods so a proxy subclass can take over the field access.
 */
package app.data.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lantafen_beans_realm_RealmProfileAttachmentRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class ProfileAttachment extends RealmObject implements com_lantafen_beans_realm_RealmProfileAttachmentRealmProxyInterface {

    @PrimaryKey
    private long id;

    private String image;

    /**
     * A RealmObjectProxy instance is attached to its Realm context here; a plain instance keeps id
     * 0 and a null image until set.
     */
    public ProfileAttachment() {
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

    public String getImage() {
        return realmGet$image();
    }

    public void setImage(final String image) {
        realmSet$image(image);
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
    public void realmSet$id(final long id) {
        this.id = id;
    }

    @Override
    public void realmSet$image(final String image) {
        this.image = image;
    }
}
