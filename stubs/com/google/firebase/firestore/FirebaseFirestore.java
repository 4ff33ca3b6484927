/*
 * Stand-in for Cloud Firestore (stubs/): firebase-firestore is not served in this build, and no
 * server can be reached. One in-memory document store for the whole process, so two activities
 * act as two devices on one server. Tasks are the real play-services-tasks; snapshot listeners
 * are called on the main thread. The store starts as the real server is set up: with the one
 * document summary/gameResults {TotalGameResultsCount: 0}.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastTimestampNanos = 0;

    private FirebaseFirestore() {
        Map<String, Object> summary = new HashMap<>();
        summary.put("TotalGameResultsCount", 0L);
        documents.put("summary/gameResults", summary);
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /** Drops the whole store; the next getInstance() starts from the server's set-up state. */
    public static synchronized void resetInstance() {
        instance = null;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /**
     * Runs the function at once; its writes are applied together only when it returns. An
     * exception that it throws fails the task with that same exception and writes nothing.
     */
    public synchronized <T> Task<T> runTransaction(Transaction.Function<T> updateFunction) {
        Transaction transaction = new Transaction(this);
        try {
            T result = updateFunction.apply(transaction);
            commit(transaction.writes);
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    synchronized DocumentSnapshot read(DocumentReference ref) {
        Map<String, Object> data = documents.get(ref.getPath());
        return new DocumentSnapshot(ref, data == null ? null : new HashMap<>(data));
    }

    Task<DocumentSnapshot> readTask(DocumentReference ref) {
        return Tasks.forResult(read(ref));
    }

    synchronized Task<QuerySnapshot> queryTask(Query query) {
        return Tasks.forResult(query.run(copy(documents)));
    }

    synchronized Task<Void> commitTask(List<Write> writes) {
        try {
            commit(writes);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    /** Applies all writes or, when an update finds no document, none of them. */
    private void commit(List<Write> writes) throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> next = copy(documents);
        Timestamp now = nextTimestamp();
        List<DocumentReference> changed = new ArrayList<>();
        for (Write write : writes) {
            String path = write.ref.getPath();
            Map<String, Object> old = next.get(path);
            if (write.delete) {
                next.remove(path);
            } else if (write.field != null) {
                if (old == null) {
                    throw new FirebaseFirestoreException("No document to update: " + path,
                            FirebaseFirestoreException.Code.NOT_FOUND);
                }
                old.put(write.field, resolve(write.data, old.get(write.field), now));
            } else {
                Map<String, Object> data = new HashMap<>();
                for (Map.Entry<String, Object> e : toMap(write.data).entrySet()) {
                    data.put(e.getKey(), resolve(e.getValue(), old == null ? null : old.get(e.getKey()), now));
                }
                next.put(path, data);
            }
            changed.add(write.ref);
        }
        documents.clear();
        documents.putAll(next);
        for (Registration registration : new ArrayList<>(registrations)) {
            if (changed.contains(registration.ref)) registration.deliver(read(registration.ref));
        }
    }

    synchronized ListenerRegistration listen(DocumentReference ref, EventListener<DocumentSnapshot> listener) {
        Registration registration = new Registration(ref, listener);
        registrations.add(registration);
        registration.deliver(read(ref));
        return registration;
    }

    private class Registration implements ListenerRegistration {
        final DocumentReference ref;
        final EventListener<DocumentSnapshot> listener;
        boolean active = true;

        Registration(DocumentReference ref, EventListener<DocumentSnapshot> listener) {
            this.ref = ref;
            this.listener = listener;
        }

        void deliver(DocumentSnapshot snapshot) {
            mainHandler.post(() -> {
                if (active) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }

    /** Server time, strictly increasing so that ordering by it is never a tie. */
    private Timestamp nextTimestamp() {
        long nanos = Math.max(System.currentTimeMillis() * 1000000L, lastTimestampNanos + 1);
        lastTimestampNanos = nanos;
        return new Timestamp(nanos / 1000000000L, (int) (nanos % 1000000000L));
    }

    private static Object resolve(Object value, Object oldValue, Timestamp now) {
        if (value instanceof FieldValue) return ((FieldValue) value).resolve(oldValue, now);
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        return value;
    }

    /** A map as it is, or a POJO's properties: getX() and isX() each give property x. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object data) {
        if (data instanceof Map) return new HashMap<>((Map<String, Object>) data);
        Map<String, Object> map = new HashMap<>();
        for (Method m : data.getClass().getMethods()) {
            String name = m.getName();
            if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class) continue;
            String property;
            if (name.startsWith("get") && name.length() > 3) property = name.substring(3);
            else if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class) property = name.substring(2);
            else continue;
            try {
                map.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), m.invoke(data));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize " + name, e);
            }
        }
        return map;
    }

    private static Map<String, Map<String, Object>> copy(Map<String, Map<String, Object>> source) {
        Map<String, Map<String, Object>> result = new TreeMap<>();
        for (Map.Entry<String, Map<String, Object>> e : source.entrySet()) {
            result.put(e.getKey(), new HashMap<>(e.getValue()));
        }
        return result;
    }
}
