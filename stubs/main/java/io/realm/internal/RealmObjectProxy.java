// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy (Realm's native library exists only
// for Android processors). Real Realm generates proxy subclasses implementing it; the in-memory
// Realm stores the models themselves, so no class implements it and the models' constructors skip
// the call.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
