/*
 * Part of the Cloud Firestore stand-in (stubs/): firebase-firestore is not served in this build.
 * An in-memory, process-wide document store; see FirebaseFirestore.
 */
package com.google.firebase.firestore;

/** One write of a commit: a whole document set, a field update or a delete. */
final class Write {
    final DocumentReference ref;
    final Object data;
    final String field;
    final boolean delete;

    private Write(DocumentReference ref, Object data, String field, boolean delete) {
        this.ref = ref;
        this.data = data;
        this.field = field;
        this.delete = delete;
    }

    static Write set(DocumentReference ref, Object data) { return new Write(ref, data, null, false); }

    static Write update(DocumentReference ref, String field, Object value) { return new Write(ref, value, field, false); }

    static Write delete(DocumentReference ref) { return new Write(ref, null, null, true); }
}
