// Stand-in for Cloud Firestore's QuerySnapshot (firebase-firestore): the changes of one delivery.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentChange> changes) {
        this.changes = changes;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.COMMITTED;
    }
}
