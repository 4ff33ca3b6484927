/*
 * Part of the Cloud Firestore stand-in (stubs/): firebase-firestore is not served in this build.
 * An in-memory, process-wide document store; see FirebaseFirestore.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public enum Code { NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED, ABORTED }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() { return code; }
}
