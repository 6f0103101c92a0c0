// Stand-in for Cloud Firestore's CollectionReference (firebase-firestore), over the in-memory FirebaseFirestore.
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, new ArrayList<>());
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id);
    }
}
