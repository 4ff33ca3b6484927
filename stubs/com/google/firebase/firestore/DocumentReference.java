/*
 * Part of the Cloud Firestore stand-in (stubs/): firebase-firestore is not served in this build.
 * An in-memory, process-wide document store; see FirebaseFirestore.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
        this.id = path.substring(path.lastIndexOf('/') + 1);
    }

    public String getId() { return id; }

    String getPath() { return path; }

    public Task<DocumentSnapshot> get() {
        return firestore.readTask(this);
    }

    public Task<Void> set(Object data) {
        return firestore.commitTask(Collections.singletonList(Write.set(this, data)));
    }

    public Task<Void> delete() {
        return firestore.commitTask(Collections.singletonList(Write.delete(this)));
    }

    /** Delivers the document now, then again after every change to it, on the main thread. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(this, listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() { return path.hashCode(); }
}
