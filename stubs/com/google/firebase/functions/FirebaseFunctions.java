// Stand-in for Cloud Functions for Firebase's FirebaseFunctions (firebase-functions): the app's
// callable functions, run in the process off the main thread on the Firestore replacement.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Callable functions run in this process, one at a time on a single daemon thread, against the
 * in-memory Firestore, where the library sends each call over HTTPS to the deployed function;
 * setOffline has no counterpart in the library.
 */
public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "functions");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile boolean offline;

    /** For tests: while set, every call fails as a call without a connection does (UNAVAILABLE). */
    public static void setOffline(boolean value) {
        offline = value;
    }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    /**
     * The caller's uid is read on the calling thread before the work is queued; the library
     * instead attaches the signed-in user's ID token to the request.
     */
    Task<HttpsCallableResult> call(String name, Object data) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String uid = user == null ? null : user.getUid();
        TaskCompletionSource<HttpsCallableResult> result = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                // The offline flag is read when the queued work runs, not when call() is made, so
                // setting it between the two still fails the call.
                if (offline) throw new FirebaseFunctionsException("no connection", Code.UNAVAILABLE, null);
                result.setResult(new HttpsCallableResult(run(name, uid, data)));
            } catch (FirebaseFunctionsException e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    // The server side of each function; uid is the caller's user, or null.
    private static Object run(String name, String uid, Object data) throws FirebaseFunctionsException {
        // Data that is not a map fails here with INVALID_ARGUMENT, whereas the library passes
        // lists, primitives and null on to the function unchanged.
        if (!(data instanceof Map)) throw new FirebaseFunctionsException("data must be a map", Code.INVALID_ARGUMENT, null);
        Map<?, ?> args = (Map<?, ?>) data;
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        switch (name) {
            case "resetStatistics":
            case "resetFlags": {
                String path = "users/" + signedIn(uid) + "/apps/ttUK";
                String app = string(args, "app");
                if (!(args.get("time") instanceof Number)) throw new FirebaseFunctionsException("time must be a number", Code.INVALID_ARGUMENT, null);
                Map<String, Object> reset = Collections.singletonMap(name.equals("resetFlags") ? "lastFlagReset" : "lastReset", args.get("time"));
                db.serverMerge(path, doc -> Collections.singletonMap(app, reset));
                // What the reset covers goes from the cloud: the flags, or the test logs, from before the time.
                long time = ((Number) args.get("time")).longValue();
                db.serverDelete(path + (name.equals("resetFlags") ? "/FlagInfo" : "/TestLogs"),
                        doc -> doc.get("date") instanceof Number && ((Number) doc.get("date")).longValue() < time);
                return null;
            }
            case "attributeReferral": {
                db.serverMerge("users/" + string(args, "referrer") + "/apps/ttUK", doc -> {
                    Object count = doc == null ? null : doc.get("referralCount");
                    return Collections.singletonMap("referralCount", (count instanceof Number ? ((Number) count).longValue() : 0) + 1);
                });
                return null;
            }
            case "addExtraDataToUser": {
                String path = "users/" + signedIn(uid);
                Map<String, Object> extra = new HashMap<>();
                if (!(args.get("newsletter_consent") instanceof Boolean)) throw new FirebaseFunctionsException("newsletter_consent must be a boolean", Code.INVALID_ARGUMENT, null);
                extra.put("newsletter_consent", args.get("newsletter_consent"));
                extra.put("app", string(args, "app"));
                db.serverMerge(path, doc -> extra);
                return null;
            }
            case "resourceURL2": {
                String url = string(args, "URL");
                if (!sha256Hex("YOUR_PASSPHRASE_SALT" + string(args, "passphrase1")).equals(string(args, "passphrase2"))) {
                    throw new FirebaseFunctionsException("passphrase mismatch", Code.PERMISSION_DENIED, null);
                }
                long doom = System.currentTimeMillis() + 3600000L;
                HashMap<String, Object> answer = new HashMap<>();
                answer.put("URL", url + (url.contains("?") ? "&" : "?") + "token=" + sha256Hex(url + ":" + doom));
                answer.put("doom", doom);
                return answer;
            }
            default:
                throw new FirebaseFunctionsException("no function " + name, Code.NOT_FOUND, null);
        }
    }

    private static String signedIn(String uid) throws FirebaseFunctionsException {
        if (uid == null) throw new FirebaseFunctionsException("not signed in", Code.UNAUTHENTICATED, null);
        return uid;
    }

    private static String string(Map<?, ?> args, String key) throws FirebaseFunctionsException {
        Object value = args.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new FirebaseFunctionsException(key + " must be a non-empty string", Code.INVALID_ARGUMENT, null);
        }
        return (String) value;
    }

    private static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
