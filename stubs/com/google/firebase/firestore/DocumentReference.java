// Stand-in for Cloud Firestore's DocumentReference (firebase-firestore), over the in-memory FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    public Task<Void> set(Object data) {
        return db.set(path, data, false);
    }

    /**
     * Any SetOptions gives a deep merge of all fields here, unlike Firestore, where mergeFields
     * options merge only the named fields.
     */
    public Task<Void> set(Object data, SetOptions options) {
        return db.set(path, data, true);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(path, null, listener);
    }
}
