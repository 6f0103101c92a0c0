// Stand-in for Cloud Firestore's QuerySnapshot (firebase-firestore): the changes of one delivery.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentChange> changes;
    private final SnapshotMetadata metadata;

    QuerySnapshot(List<DocumentChange> changes, SnapshotMetadata metadata) {
        this.changes = changes;
        this.metadata = metadata;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
