// Stand-in for Cloud Firestore's SnapshotMetadata (firebase-firestore): whether what listeners
// get holds writes of the app itself (pending) or only what the server has.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    static final SnapshotMetadata COMMITTED = new SnapshotMetadata(false);
    static final SnapshotMetadata PENDING = new SnapshotMetadata(true);

    private final boolean pendingWrites;

    SnapshotMetadata(boolean pendingWrites) {
        this.pendingWrites = pendingWrites;
    }

    public boolean hasPendingWrites() {
        return pendingWrites;
    }
}
