// Stand-in for Realm Java's io.realm.Realm: Realm's native library is built for Android processors
// only, so it cannot open a database on this JVM. This is a small in-memory database with the calls
// the app makes. Rows are kept in a static map keyed by the database file path (the app's files
// directory plus the configured name), so every instance in one process sees the same data and a
// fresh app data directory starts empty. Objects from createObject and queries are the stored
// (managed) ones, so their setters change the store; insertOrUpdate stores a copy. Writes are not
// checked to run inside a transaction, and a transaction that throws is not rolled back.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> STORES = new HashMap<>();
    /** Runs the bodies of executeTransactionAsync off the calling thread, as Realm does. */
    private static final ExecutorService ASYNC_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async");
        thread.setDaemon(true);
        return thread;
    });

    /** The rows of one database, one list per model class. Guarded by its own monitor. */
    static final class Store {
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

        List<RealmObject> table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static synchronized Context applicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
        }
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) and set a default configuration first");
        }
        return new Realm(STORES.computeIfAbsent(defaultConfiguration.getPath(), path -> new Store()));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (store) {
            transaction.execute(this);
        }
    }

    /**
     * Runs the transaction on a background thread with its own instance; onSuccess comes back on
     * the main looper. A failure is rethrown there, since the caller passes no error callback.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        checkOpen();
        Handler handler = new Handler(Looper.getMainLooper());
        ASYNC_EXECUTOR.execute(() -> {
            Realm backgroundRealm = new Realm(store);
            try {
                backgroundRealm.executeTransaction(transaction);
            } catch (RuntimeException e) {
                handler.post(() -> {
                    throw new RuntimeException("Async transaction failed", e);
                });
                return;
            } finally {
                backgroundRealm.close();
            }
            if (onSuccess != null) {
                handler.post(onSuccess::onSuccess);
            }
        });
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        Field primaryKey = primaryKeyField(clazz);
        if (primaryKey == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
        }
        synchronized (store) {
            if (findByPrimaryKey(clazz, primaryKey, primaryKeyValue) != null) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + primaryKeyValue);
            }
            E object = newInstance(clazz);
            setField(primaryKey, object, primaryKeyValue);
            object.store = store;
            store.table(clazz).add(object);
            return object;
        }
    }

    /** Stores a copy of the object, replacing the values of a stored row with the same primary key. */
    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        Class<? extends RealmObject> clazz = object.getClass();
        Field primaryKey = primaryKeyField(clazz);
        synchronized (store) {
            RealmObject existing = primaryKey == null ? null
                    : findByPrimaryKey(clazz, primaryKey, getField(primaryKey, object));
            if (existing != null) {
                copyFields(object, existing);
            } else {
                RealmObject copy = newInstance(clazz);
                copyFields(object, copy);
                copy.store = store;
                store.table(clazz).add(copy);
            }
        }
    }

    public void deleteAll() {
        checkOpen();
        synchronized (store) {
            for (List<RealmObject> table : store.tables.values()) {
                for (RealmObject object : table) {
                    object.store = null;
                }
                table.clear();
            }
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private RealmObject findByPrimaryKey(Class<?> clazz, Field primaryKey, Object value) {
        for (RealmObject object : store.table(clazz)) {
            if (sameValue(getField(primaryKey, object), value)) {
                return object;
            }
        }
        return null;
    }

    static boolean sameValue(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return ((Number) stored).longValue() == ((Number) value).longValue();
        }
        return Objects.equals(stored, value);
    }

    /** The declared field of the model (or a model superclass below RealmObject) with this name. */
    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != RealmObject.class && c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object getField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != RealmObject.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static void copyFields(Object from, Object to) {
        for (Class<?> c = from.getClass(); c != RealmObject.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                setField(field, to, getField(field, from));
            }
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getSimpleName(), e);
        }
    }
}
