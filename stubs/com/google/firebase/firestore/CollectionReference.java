/*
 * Part of the Cloud Firestore stand-in (stubs/): firebase-firestore is not served in this build.
 * An in-memory, process-wide document store; see FirebaseFirestore.
 */
package com.google.firebase.firestore;

import java.util.UUID;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null, Direction.ASCENDING, null, Long.MAX_VALUE);
    }

    /** A new document with a unique id. */
    public DocumentReference document() {
        return document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath + "/" + documentPath);
    }
}
