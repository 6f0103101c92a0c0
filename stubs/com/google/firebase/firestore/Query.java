// Stand-in for Cloud Firestore's Query (firebase-firestore): equality filters over one collection
// of the in-memory FirebaseFirestore.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/**
 * Only whereEqualTo and addSnapshotListener exist in this stub; Firestore's Query also offers
 * ordering, limits, range filters and a one-time get().
 */
public class Query {
    final FirebaseFirestore db;
    final String path;
    final List<Object[]> filters;

    Query(FirebaseFirestore db, String path, List<Object[]> filters) {
        this.db = db;
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, FirebaseFirestore.normalize(value)});
        return new Query(db, path, more);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(path, filters, listener);
    }
}
