// Stand-in for Realm Java's io.realm.RealmResults (Realm's native library exists only for Android
// processors). A list of the stored objects a query matched.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults() {
    }

    /** Removes every listed object from the database; the list is empty afterwards. */
    public boolean deleteAllFromRealm() {
        boolean deleted = !isEmpty();
        for (E object : this) {
            // An object deleted since the query is already gone, as from Realm's live results.
            if (object.store != null) {
                object.deleteFromRealm();
            }
        }
        clear();
        return deleted;
    }
}
