// Stand-in for Realm Java's io.realm.exceptions.RealmPrimaryKeyConstraintException (Realm's native
// library exists only for Android processors). Thrown by the in-memory Realm.createObject when a
// row with the same primary key is already stored.
package io.realm.exceptions;

public class RealmPrimaryKeyConstraintException extends RuntimeException {

    public RealmPrimaryKeyConstraintException(String message) {
        super(message);
    }
}
