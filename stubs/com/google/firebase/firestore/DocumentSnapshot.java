// Stand-in for Cloud Firestore's DocumentSnapshot (firebase-firestore): one document as read.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    DocumentSnapshot(String id, Map<String, Object> data, SnapshotMetadata metadata) {
        this.id = id;
        this.data = data;
        this.metadata = metadata;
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
        return metadata;
    }
}
