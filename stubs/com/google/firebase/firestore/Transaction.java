/*
 * Part of the Cloud Firestore stand-in (stubs/): firebase-firestore is not served in this build.
 * An in-memory, process-wide document store; see FirebaseFirestore.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/** Reads see the store as it is; writes are kept and applied together when apply returns. */
public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    final List<Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return firestore.read(documentRef);
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        writes.add(Write.set(documentRef, data));
        return this;
    }

    public Transaction delete(DocumentReference documentRef) {
        writes.add(Write.delete(documentRef));
        return this;
    }
}
