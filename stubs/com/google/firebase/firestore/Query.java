/*
 * Part of the Cloud Firestore stand-in (stubs/): firebase-firestore is not served in this build.
 * An in-memory, process-wide document store; see FirebaseFirestore.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** The documents of one collection, ordered by a field (then by id), after a cursor, limited. */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final String orderField;
    private final Direction direction;
    private final DocumentSnapshot startAfter;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath, String orderField, Direction direction,
          DocumentSnapshot startAfter, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.orderField = orderField;
        this.direction = direction;
        this.startAfter = startAfter;
        this.limit = limit;
    }

    /**
     * Replaces any earlier sort field, unlike Firestore, where each orderBy call adds a further
     * sort key.
     */
    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, collectionPath, field, direction, startAfter, limit);
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        return new Query(firestore, collectionPath, orderField, direction, snapshot, limit);
    }

    public Query limit(long limit) {
        return new Query(firestore, collectionPath, orderField, direction, startAfter, limit);
    }

    public Task<QuerySnapshot> get() {
        return firestore.queryTask(this);
    }

    QuerySnapshot run(Map<String, Map<String, Object>> documents) {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : documents.entrySet()) {
            String path = doc.getKey();
            if (!path.substring(0, path.lastIndexOf('/')).equals(collectionPath)) continue;
            if (orderField != null && doc.getValue().get(orderField) == null) continue;
            found.add(new QueryDocumentSnapshot(new DocumentReference(firestore, path), doc.getValue()));
        }
        Comparator<DocumentSnapshot> order = (a, b) -> {
            int c = orderField == null ? 0 : compareValues(a.get(orderField), b.get(orderField));
            if (c == 0) c = a.getId().compareTo(b.getId());
            return direction == Direction.DESCENDING ? -c : c;
        };
        found.sort(order);
        if (startAfter != null) found.removeIf(d -> order.compare(d, startAfter) <= 0);
        if (found.size() > limit) found = new ArrayList<>(found.subList(0, (int) limit));
        return new QuerySnapshot(found);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Values of different non-numeric types throw ClassCastException here, unlike Firestore,
        // which orders them by a fixed order of value types.
        return ((Comparable) a).compareTo(b);
    }
}
