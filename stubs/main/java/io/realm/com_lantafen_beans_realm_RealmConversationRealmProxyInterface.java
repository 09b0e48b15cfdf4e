// Stand-in for the accessor interface Realm's annotation processor generates for
// app.data.realm.Conversation (Realm's native library exists only for Android processors, so the
// in-memory Realm in this package replaces it). Declares the model's realmGet$/realmSet$ methods.
package io.realm;

import java.util.Date;

public interface com_lantafen_beans_realm_RealmConversationRealmProxyInterface {

    long realmGet$id();

    void realmSet$id(long id);

    String realmGet$username();

    void realmSet$username(String username);

    String realmGet$profilePicture();

    void realmSet$profilePicture(String profilePicture);

    Date realmGet$lastMessageTime();

    void realmSet$lastMessageTime(Date lastMessageTime);
}
