// Stand-in for Cloud Firestore's FirebaseFirestore (firebase-firestore): a small working database
// in memory for the process. Documents are kept by path; a write commits at once. Listeners get
// what exists, then each change, on the main looper; a change the app wrote reaches them with
// pending writes, as in the writing client, and one made on the server without. Writes from the
// app follow these rules: a signed-in user may write under users/{his uid} and the
// purchases that name him as "user"; anything else fails with PERMISSION_DENIED.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /**
     * Server side, past the rules (for the Functions replacement; not in the real API): merges
     * into the document at path the fields that update gives for its current data (null if none).
     */
    public synchronized void serverMerge(String path, Function<Map<String, Object>, Map<String, Object>> update) {
        Map<String, Object> old = docs.get(path);
        Map<String, Object> doc = (Map<String, Object>) normalize(update.apply(old));
        put(path, old == null ? doc : merge(old, doc), false);
    }

    /**
     * Server side (for the Functions replacement; not in the real API): deletes the documents of
     * the collection at path whose data remove accepts.
     */
    public synchronized void serverDelete(String path, Predicate<Map<String, Object>> remove) {
        for (Map.Entry<String, Map<String, Object>> e : new ArrayList<>(docs.entrySet())) {
            if (e.getKey().substring(0, e.getKey().lastIndexOf('/')).equals(path) && remove.test(e.getValue())) {
                put(e.getKey(), null, false);
            }
        }
    }

    synchronized Task<Void> set(String path, Object data, boolean merge) {
        Map<String, Object> old = docs.get(path);
        Map<String, Object> doc = (Map<String, Object>) normalize(data);
        if (merge && old != null) {
            doc = merge(old, doc);
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String uid = user == null ? null : user.getUid();
        boolean allowed = uid != null && ((path + "/").startsWith("users/" + uid + "/")
                || path.startsWith("purchases/") && uid.equals(doc.get("user")));
        if (!allowed) {
            return Tasks.forException(new FirebaseFirestoreException("PERMISSION_DENIED: Missing or insufficient permissions.",
                    FirebaseFirestoreException.Code.PERMISSION_DENIED));
        }
        put(path, doc, true);
        return Tasks.forResult(null);
    }

    synchronized ListenerRegistration listen(String path, List<Object[]> filters, EventListener<?> listener) {
        Registration r = new Registration(path, filters, listener);
        registrations.add(r);
        if (filters == null) {
            post(r, new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), docs.get(path), SnapshotMetadata.COMMITTED));
        } else {
            List<DocumentChange> changes = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
                int cut = e.getKey().lastIndexOf('/');
                String id = e.getKey().substring(cut + 1);
                if (e.getKey().substring(0, cut).equals(path) && r.matches(e.getValue())) {
                    r.ids.add(id);
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, new DocumentSnapshot(id, e.getValue(), SnapshotMetadata.COMMITTED)));
                }
            }
            post(r, new QuerySnapshot(changes, SnapshotMetadata.COMMITTED));
        }
        return r;
    }

    // Stores doc (null deletes it) and tells the listeners it concerns, if anything changed.
    private void put(String path, Map<String, Object> doc, boolean pendingWrites) {
        Map<String, Object> old = doc == null ? docs.remove(path) : docs.put(path, doc);
        if (Objects.equals(doc, old)) return;
        SnapshotMetadata metadata = pendingWrites ? SnapshotMetadata.PENDING : SnapshotMetadata.COMMITTED;
        int cut = path.lastIndexOf('/');
        String parent = path.substring(0, cut);
        String id = path.substring(cut + 1);
        for (Registration r : registrations) {
            if (r.filters == null) {
                if (r.path.equals(path)) post(r, new DocumentSnapshot(id, doc, metadata));
            } else if (r.path.equals(parent)) {
                boolean was = r.ids.contains(id);
                boolean now = doc != null && r.matches(doc);
                if (now) r.ids.add(id); else r.ids.remove(id);
                if (was || now) {
                    DocumentChange.Type type = !was ? DocumentChange.Type.ADDED : now ? DocumentChange.Type.MODIFIED : DocumentChange.Type.REMOVED;
                    DocumentSnapshot changed = new DocumentSnapshot(id, doc == null ? old : doc, metadata);
                    post(r, new QuerySnapshot(Collections.singletonList(new DocumentChange(type, changed)), metadata));
                }
            }
        }
    }

    private static void post(Registration r, Object snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (r.active) r.listener.onEvent(snapshot, null);
        });
    }

    // A copy as Firestore keeps values: whole numbers as Long, reals as Double, maps and lists copied.
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), normalize(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(normalize(o));
            return list;
        }
        return value;
    }

    // Deep merge into a new map: nested maps merge, other values replace.
    private static Map<String, Object> merge(Map<String, Object> old, Map<String, Object> add) {
        Map<String, Object> map = new HashMap<>(old);
        for (Map.Entry<String, Object> e : add.entrySet()) {
            Object o = map.get(e.getKey());
            Object n = e.getValue();
            map.put(e.getKey(), o instanceof Map && n instanceof Map ? merge((Map<String, Object>) o, (Map<String, Object>) n) : n);
        }
        return map;
    }

    private class Registration implements ListenerRegistration {
        final String path;
        final List<Object[]> filters; // null for a document listener
        final EventListener listener;
        final Set<String> ids = new HashSet<>(); // documents the query listener has been given
        volatile boolean active = true;

        Registration(String path, List<Object[]> filters, EventListener<?> listener) {
            this.path = path;
            this.filters = filters;
            this.listener = listener;
        }

        boolean matches(Map<String, Object> doc) {
            for (Object[] f : filters) {
                if (!Objects.equals(doc.get((String) f[0]), f[1])) return false;
            }
            return true;
        }

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }
}
