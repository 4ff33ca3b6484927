/*
 * Part of the Cloud Firestore stand-in (stubs/): firebase-firestore is not served in this build.
 * An in-memory, process-wide document store; see FirebaseFirestore.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

/** A value worked out by the server when the write is applied. */
public abstract class FieldValue {

    abstract Object resolve(Object oldValue, Timestamp now);

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object resolve(Object oldValue, Timestamp now) { return now; }
        };
    }

    public static FieldValue increment(long l) {
        return new FieldValue() {
            @Override
            Object resolve(Object oldValue, Timestamp now) {
                return oldValue instanceof Number ? ((Number) oldValue).longValue() + l : l;
            }
        };
    }
}
