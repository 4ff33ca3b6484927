/*
 * Part of the Cloud Firestore stand-in (stubs/): firebase-firestore is not served in this build.
 * An in-memory, process-wide document store; see FirebaseFirestore.
 */
package com.google.firebase.firestore;

/** Every snapshot comes straight from the one in-memory server: never pending, never cached. */
public class SnapshotMetadata {
    public boolean hasPendingWrites() { return false; }

    public boolean isFromCache() { return false; }
}
