/*
 * Stand-in for Realm (stubs/): realm-android-library is served, but its native core loads on
 * Android only. One in-memory object store for the whole process, keyed by each class's
 * @PrimaryKey field, with the members that the app calls. Results are live: they are read again
 * from the store on every access, and adapters are told after each transaction.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static RealmConfiguration defaultConfiguration;
    private static final Map<Class<?>, Map<Object, RealmObject>> store = new HashMap<>();
    private static final List<Runnable> changeListeners = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            transaction.execute(this);
        }
        for (Runnable listener : new ArrayList<>(changeListeners)) listener.run();
    }

    /** Stores the object under its primary key, replacing any object with the same key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        objects(object.getClass()).put(primaryKey(object), object);
        return object;
    }

    public void close() {
    }

    static void delete(RealmObject object) {
        objects(object.getClass()).remove(primaryKey(object));
    }

    static List<RealmObject> all(Class<?> clazz) {
        synchronized (store) {
            return new ArrayList<>(objects(clazz).values());
        }
    }

    static void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    static void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    private static Map<Object, RealmObject> objects(Class<?> clazz) {
        return store.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    private static Object primaryKey(RealmObject object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return fieldValue(object, field.getName());
        }
        throw new IllegalArgumentException(object.getClass() + " has no @PrimaryKey");
    }

    static Object fieldValue(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + name + " in " + object.getClass(), e);
        }
    }
}
