// Stand-in for Realm Java's io.realm.RealmObject (Realm's native library exists only for Android
// processors). A model is managed when the in-memory Realm stores it; deleteFromRealm removes it.
package io.realm;

public abstract class RealmObject {

    /** The database holding this object, or null while it is unmanaged. */
    Realm.Store store;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed");
        }
        Realm.Store from = store;
        synchronized (from) {
            from.table(getClass()).removeIf(object -> object == this);
        }
        store = null;
    }
}
