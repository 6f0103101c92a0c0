// Stand-in for Cloud Firestore's DocumentSnapshot (firebase-firestore): one document as read.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /** The fields, or null if the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.COMMITTED;
    }
}
