// Stand-in for Realm Java's io.realm.RealmQuery (Realm's native library exists only for Android
// processors). Conditions are ANDed and read the model's declared fields by name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Each condition looks up its field when it is added, so an unknown name throws at once; findAll
 * keeps the rows that pass every condition, and findFirst and max build on it.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addCondition(fieldName, stored -> Realm.sameValue(stored, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return addCondition(fieldName, stored -> !Realm.sameValue(stored, value));
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return addCondition(fieldName, stored -> ((Number) stored).longValue() < value);
    }

    /**
     * Copies the matches at call time into a plain list, unlike Realm's live RealmResults, which
     * follow later writes.
     */
    public RealmResults<E> findAll() {
        realm.checkOpen();
        RealmResults<E> results = new RealmResults<>();
        synchronized (realm.store) {
            for (RealmObject object : realm.store.table(clazz)) {
                if (matches(object)) {
                    results.add(clazz.cast(object));
                }
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    /** The largest value of the numeric field among the matches, or null when nothing matches. */
    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Number max = null;
        for (E object : findAll()) {
            Number value = (Number) Realm.getField(field, object);
            if (max == null || value.doubleValue() > max.doubleValue()) {
                max = value;
            }
        }
        return max;
    }

    private RealmQuery<E> addCondition(String fieldName, Predicate<Object> test) {
        Field field = Realm.field(clazz, fieldName);
        conditions.add(object -> test.test(Realm.getField(field, object)));
        return this;
    }

    private boolean matches(Object object) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(object)) {
                return false;
            }
        }
        return true;
    }
}
