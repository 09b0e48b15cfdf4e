// Stand-in for the accessor interface Realm's annotation processor generates for
// app.data.realm.ProfileAttachment (Realm's native library exists only for Android processors, so
// the in-memory Realm in this package replaces it). Declares the model's realmGet$/realmSet$
// methods.
package io.realm;

public interface com_lantafen_beans_realm_RealmProfileAttachmentRealmProxyInterface {

    long realmGet$id();

    void realmSet$id(long id);

    String realmGet$image();

    void realmSet$image(String image);
}
