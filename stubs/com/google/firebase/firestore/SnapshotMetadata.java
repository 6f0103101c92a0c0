// Stand-in for Cloud Firestore's SnapshotMetadata (firebase-firestore). The in-memory store
// commits each write at once, so what listeners get has no pending writes.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    static final SnapshotMetadata COMMITTED = new SnapshotMetadata(false);

    private final boolean pendingWrites;

    SnapshotMetadata(boolean pendingWrites) {
        this.pendingWrites = pendingWrites;
    }

    public boolean hasPendingWrites() {
        return pendingWrites;
    }
}
