// Stand-in for the accessor interface Realm's annotation processor generates for
// app.data.realm.Message (Realm's native library exists only for Android processors, so the
// in-memory Realm in this package replaces it). Declares the model's realmGet$/realmSet$ methods.
package io.realm;

import java.util.Date;

public interface com_lantafen_beans_realm_RealmMessageRealmProxyInterface {

    long realmGet$id();

    void realmSet$id(long id);

    String realmGet$text();

    void realmSet$text(String text);

    String realmGet$image();

    void realmSet$image(String image);

    long realmGet$ownerId();

    void realmSet$ownerId(long ownerId);

    long realmGet$conversationId();

    void realmSet$conversationId(long conversationId);

    Date realmGet$time();

    void realmSet$time(Date time);
}
