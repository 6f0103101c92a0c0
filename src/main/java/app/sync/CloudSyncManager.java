/*
 * Keeps a signed-in user's local theory-test data and a Firestore copy under users/{uid}/apps/ttUK
 * in step, in both directions. startListening registers snapshot listeners whose callbacks pull
 * remote settings, flag states, test logs and purchases into the local TheoryDatabase,
 * SharedPreferences and AppStatistics. The sync methods push dirty local rows and settings up, and
 * clear each need-upload mark only once its write succeeds or is refused for permission. Remote
 * values win only when their timestamp or counter is newer, and events carrying pending local
 * writes are skipped so the device does not re-apply its own uploads. Each successful step records
 * the wall-clock time under last_sync_update_time.
 */
package app.sync;

import stats.AppStatistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.theory.db.FlaggedQuestion;
import app.theory.db.OwnedItem;
import app.theory.db.QuestionLog;
import app.theory.db.TestLog;
import app.theory.db.TheoryDatabase;

import com.lanrizo.theorytest.auxiliary.AppHelpers;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.SnapshotMetadata;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import paywall.DatabaseSync;

/**
 * Handles all cloud synchronization using Firebase Firestore.
 */
public class CloudSyncManager {

    /**
     * Used for preference access, the database and statistics singletons, and log messages from
     * every asynchronous callback below.
     */
    private Context context;
    private FirebaseFirestore firestore;
    /**
     * The app_settings preferences are shared by pulls and pushes: they hold the last-seen
     * counters and reset times used for newer-than comparisons, plus the app_settings_need_upload
     * dirty flag.
     */
    private SharedPreferences prefs;
    private TheoryDatabase localDb;
    private AppStatistics appStore;

    // Listeners
    private ListenerRegistration settingsListener;
    /**
     * Each registration is kept so removeListeners can detach it; startListening replaces all
     * four, and the purchases one stays null when nothing is left to unlock.
     */
    private ListenerRegistration flagsListener;
    private ListenerRegistration testLogsListener;
    private ListenerRegistration purchasesListener;

    // Notified for each test log received from the cloud
    public interface SyncCallback {
        /**
         * Called once for every ADDED test-log change in a snapshot without pending writes,
         * including logs already present locally, so the receiver cannot assume a new row was
         * inserted.
         */
        void onTestLogAdded();
    }

    /**
     * Fetches the shared database and statistics instances, then starts the referral link request;
     * that request is asynchronous, so the constructor returns before any link is stored, and
     * nothing is requested when no user is signed in.
     */
    public CloudSyncManager(Context context, FirebaseFirestore firestore) {
        this.context = context;
        this.firestore = firestore;
        this.prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        this.localDb = TheoryDatabase.getInstance(context);
        this.appStore = AppStatistics.getInstance(context);
        
        createReferralLink(context, prefs);
    }

    /**
     * Creates the referral short link with Firebase Dynamic Links and stores it.
     */
    public static void createReferralLink(Context context, SharedPreferences prefs) {
        // Without a signed-in user there is no uid to embed as referrer, so no link is requested
        // at all.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) return;

        String referrerId = currentUser.getUid();
        // The uid becomes the referrer query parameter of the long link that the short link will
        // point to.
        String baseUrl = "https://www.app.example/apps/driving-theory-test-uk-iphone-mac-android/?referrer=" + referrerId;
        
        // Builds a short dynamic link carrying Android and iOS parameters and requests it
        // asynchronously; the outcome only arrives in the completion listener below.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(baseUrl))
                .setDomainUriPrefix("https://links.app.example/car_moto")
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.example.app").build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("com.example.ios.app").setAppStoreId("YOUR_APP_STORE_ID").build())
                .setItunesConnectAnalyticsParameters(new DynamicLink.ItunesConnectAnalyticsParameters.Builder()
                        .setProviderToken("YOUR_PROVIDER_TOKEN")
                        .setCampaignToken("Referral")
                        .setAffiliateToken("YOUR_AFFILIATE_TOKEN")
                        .build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        // On success the short link is stored and app_settings_need_upload is set,
                        // so the next syncAppSettings pushes it to the cloud as AB.sharingURL.
                        if (task.isSuccessful()) {
                            Uri shortUri = task.getResult().getShortLink();
                            prefs.edit()
                                    .putString("sharing_url", shortUri.toString())
                                    .putBoolean("app_settings_need_upload", true)
                                    .apply();
                        } else {
                            // Failures are only logged; sharing_url keeps whatever value it had
                            // and nothing here retries the request.
                            Exception e = task.getException();
                            if (e != null) {
                                AppHelpers.logMessage(context, "buildShortDynamicLink(): " + e);
                                Log.w("firestore_tag", "buildShortDynamicLink().", e);
                            }
                        }
                    }
                });
    }

    /**
     * Stamps the current time in milliseconds; called after each handled snapshot, each successful
     * push, and each push dropped for PERMISSION_DENIED.
     */
    private void saveSyncTime() {
        long now = System.currentTimeMillis();
        prefs.edit().putLong("last_sync_update_time", now).apply();
    }

    // ==========================================================================================
    // DOWNLOAD (Pull)
    // ==========================================================================================

    public void applyRemoteSettings(DocumentSnapshot snapshot) {
        // Merges the cloud settings document into local state section by section; each section
        // applies only when its key is present, and counters and reset times only ever move
        // forward. The settings listener returns on missing documents, so the data map here is
        // non-null when called from it.
        Map<String, Object> data = snapshot.getData();

        // Referral Count
        if (data.containsKey("referralCount")) {
            // Firestore returns integer fields as Long. Only a larger remote count is taken:
            // remote 5 over local 3 stores 5 and notifies DatabaseSync, while remote 2 leaves 3
            // untouched.
            long remoteReferrals = (Long) data.get("referralCount");
            long localReferrals = prefs.getLong("referral_count", 0);

            if (remoteReferrals > localReferrals) {
                // commit writes to disk before returning, unlike the apply calls used elsewhere in
                // this method.
                prefs.edit().putLong("referral_count", remoteReferrals).commit();
                DatabaseSync.onReferralCountUpdated(context, prefs);
            }
        }

        // AB data
        if (data.containsKey("AB")) {
            // AB is a nested map holding the reset times and the sharing link, the same shape
            // syncAppSettings uploads.
            Map<String, Object> abData = (Map<String, Object>) data.get("AB");

            // Stats reset
            if (abData.containsKey("lastReset")) {
                // Read through Number so the value converts whether Firestore stored it as a Long
                // or a Double.
                long remoteReset = ((Number) abData.get("lastReset")).longValue();
                long localReset = prefs.getLong("statistics_last_reset_time", 0);

                // A newer remote reset means statistics were cleared elsewhere: attempt counts are
                // reset, logs older than the reset time are deleted, scores are rebuilt from the
                // logs that remain, then aggregate stats are cleared. The time is stored last, so
                // with remote 1000 and local 0 the reset runs once and later snapshots carrying
                // 1000 skip it.
                if (remoteReset > localReset) {
                    localDb.resetAttemptCounts(true);
                    localDb.deleteTestLogsBefore(remoteReset);
                    localDb.deleteQuestionLogsBefore(remoteReset);
                    localDb.rebuildScoresFromLogs();

                    appStore.resetStatistics();

                    prefs.edit().putLong("statistics_last_reset_time", remoteReset).apply();
                }
            }

            // Flags reset
            if (abData.containsKey("lastFlagReset")) {
                long remoteFlagReset = ((Number) abData.get("lastFlagReset")).longValue();
                long localFlagReset = prefs.getLong("flags_last_reset_time", 0);

                // Same forward-only rule as the statistics reset: flags from before the remote
                // reset time are cleared, then that time is recorded so it is not applied twice.
                if (remoteFlagReset > localFlagReset) {
                    localDb.resetFlagsBefore(prefs, remoteFlagReset);
                    prefs.edit().putLong("flags_last_reset_time", remoteFlagReset).apply();
                }
            }

            // Sharing URL
            if (abData.containsKey("sharingURL")) {
                // An empty or absent remote link never overwrites a link already stored locally.
                String remoteUrl = (String) abData.get("sharingURL");
                if (!TextUtils.isEmpty(remoteUrl)) {
                    prefs.edit().putString("sharing_url", remoteUrl).apply();
                }
            }
        }

        // Like us on Facebook
        if (data.containsKey("fbLike") && (Boolean) data.get("fbLike")) {
            // A remote true marks the action done locally; a remote false or a missing key changes
            // nothing, so these flags only move from not done to done on pull.
            DatabaseSync.setLikeUsOnFacebookDone(context, prefs, false);
        }

        // Sharing on Facebook
        if (data.containsKey("fbShare") && (Boolean) data.get("fbShare")) {
            DatabaseSync.setSharingOnFacebookDone(context, prefs, false);
        }

        // Rated
        if (data.containsKey("rated") && (Boolean) data.get("rated")) {
            DatabaseSync.setRateDone(context, prefs, false);
        }

        // Newsletter
        if (data.containsKey("newsletter") && (Boolean) data.get("newsletter")) {
            DatabaseSync.setNewsletterDone(context, prefs, false);
        }

        // Max version
        if (data.containsKey("maxV")) {
            // Highest Firestore version seen; the stored value becomes the larger of local and
            // remote, with 1 assumed when nothing is stored yet.
            int remoteVersion = ((Long) data.get("maxV")).intValue();
            int localVersion = prefs.getInt("max_firestore_version", 1);

            if (remoteVersion > localVersion) {
                prefs.edit().putInt("max_firestore_version", remoteVersion).apply();
            }
        }
    }

    /**
     * Detaches each listener and nulls its field, so calling it twice, or before startListening,
     * does nothing further.
     */
    public void removeListeners() {
        if (settingsListener != null) {
            settingsListener.remove();
            settingsListener = null;
        }
        if (flagsListener != null) {
            flagsListener.remove();
            flagsListener = null;
        }
        if (testLogsListener != null) {
            testLogsListener.remove();
            testLogsListener = null;
        }
        if (purchasesListener != null) {
            purchasesListener.remove();
            purchasesListener = null;
        }
    }

    public void startListening(final SyncCallback callback) {
        // Old registrations are removed first so repeated calls never leave duplicate listeners
        // firing into the same database.
        removeListeners();

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no user, all listener fields stay null after the removal above.
        if (user == null) return;
        
        final String uid = user.getUid();

        // Settings listener
        settingsListener = firestore.collection("users")
                .document(uid)
                .collection("apps")
                .document("ttUK")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        if (e != null) {
                            AppHelpers.logMessage(context, "(Settings) Listen failed: " + e);
                            Log.w("firestore_tag", "(Settings) Listen failed.", e);
                            return;
                        }

                        // A missing settings document leaves nothing to merge.
                        if (snapshot == null || !snapshot.exists()) return;
                        // Snapshots with pending writes reflect this device's own unsent changes
                        // rather than server data, so they are ignored.
                        if (snapshot.getMetadata().hasPendingWrites()) return;

                        // After merging, syncAppSettings pushes local settings back when
                        // app_settings_need_upload is set, so both sides converge on the same
                        // values.
                        applyRemoteSettings(snapshot);
                        syncAppSettings(uid);
                        saveSyncTime();
                    }
                });

        // Flags listener
        flagsListener = firestore.collection("users")
                .document(uid)
                .collection("apps")
                .document("ttUK")
                .collection("FlagInfo")
                .whereEqualTo("db", "AB")
                .whereEqualTo("v", 1)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot qs, FirebaseFirestoreException e) {
                        if (e != null) {
                            AppHelpers.logMessage(context, "(Flags) Listen failed: " + e);
                            Log.w("firestore_tag", "(Flags) Listen failed.", e);
                            return;
                        }

                        // The query filters mean only flag documents with db AB and v 1 reach this
                        // callback; batches with pending local writes are dropped.
                        SnapshotMetadata src = qs.getMetadata();
                        if (src.hasPendingWrites()) return;

                        // First pass collects ids of added or modified flag documents; REMOVED
                        // changes are ignored, so deleting a cloud document never unflags a
                        // question locally.
                        List<String> localIds = new ArrayList<>();
                        for (DocumentChange dc : qs.getDocumentChanges()) {
                            switch (dc.getType()) {
                                case ADDED:
                                case MODIFIED:
                                    localIds.add(dc.getDocument().getId());
                                    break;
                            }
                        }

                        // Returning here avoids building an empty IN () clause.
                        if (localIds.isEmpty()) return;

                        // Builds a WHERE fragment on accepted_id for a single database lookup; ids
                        // q1 and o'k give accepted_id IN ('q1','o''k') once the trailing comma is
                        // swapped for the closing parenthesis.
                        StringBuilder sb = new StringBuilder();
                        sb.append("accepted_id").append(" IN (");
                        for (int i = 0; i < localIds.size(); i++) {
                            String id = localIds.get(i);
                            // Quotes are doubled so the id stays a single SQL string literal
                            sb.append('\'').append(id.replace("'", "''")).append('\'').append(',');
                        }
                        // The list is non-empty here, so there is always a trailing comma to
                        // replace.
                        sb.replace(sb.length() - 1, sb.length(), ")");

                        // Keyed by accepted id; ids with no local row are absent from the map and
                        // their changes are skipped below.
                        Map<String, FlaggedQuestion> queryResult = localDb.loadFlaggedQuestions(sb.toString());

                        long remoteTimestamp;
                        for (DocumentChange dc : qs.getDocumentChanges()) {
                            switch (dc.getType()) {
                                case ADDED:
                                case MODIFIED:
                                    String acceptedId = dc.getDocument().getId();
                                    Map<String, Object> data = dc.getDocument().getData();
                                    // Every flag document is expected to carry a numeric date,
                                    // read through Number.
                                    remoteTimestamp = ((Number) data.get("date")).longValue();

                                    if (queryResult.containsKey(acceptedId)) {
                                        FlaggedQuestion flaggedQuestion = queryResult.get(acceptedId);
                                        long localTimestamp = flaggedQuestion.getDate();

                                        // Last write wins by timestamp: remote 200 over local 150
                                        // applies the remote flag state and date, while equal or
                                        // older remote timestamps change nothing.
                                        if (remoteTimestamp > localTimestamp) {
                                            boolean isFlagged = (Boolean) data.get("flagged");
                                            localDb.updateFlag(flaggedQuestion.getId(), isFlagged, remoteTimestamp, false);
                                        }
                                    }
                                    break;
                            }
                        }

                        // Recorded even when no local row actually changed.
                        saveSyncTime();
                    }
                });

        // Test Logs listener
        testLogsListener = firestore.collection("users")
                .document(uid)
                .collection("apps")
                .document("ttUK")
                .collection("TestLogs")
                .whereEqualTo("db", "AB")
                .whereEqualTo("v", 1)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot qs, FirebaseFirestoreException e) {
                        if (e != null) {
                            AppHelpers.logMessage(context, "(Tests) Listen failed: " + e);
                            Log.w("firestore_tag", "(Tests) Listen failed.", e);
                            return;
                        }

                        SnapshotMetadata src = qs.getMetadata();
                        // Batches with pending local writes are skipped, as in the other
                        // listeners.
                        if (!src.hasPendingWrites()) {
                            // Dates of test logs already stored locally; a remote log whose date
                            // is in this list is not inserted again, which keeps the ADDED events
                            // delivered on each listener start from duplicating rows.
                            List<Long> localDates = localDb.loadTestLogDatesInstance();
                            long remoteDate;
                            // Tracks whether any question logs were written, so scores are rebuilt
                            // once per batch instead of once per log.
                            boolean questionLogsSaved = false;

                            for (DocumentChange dc : qs.getDocumentChanges()) {
                                switch (dc.getType()) {
                                    case ADDED:
                                        // The document id is the test date in milliseconds, as
                                        // written by syncTestLogs with String.valueOf; it is
                                        // parsed back using the default locale's NumberFormat.
                                        String dateString = dc.getDocument().getId();
                                        Number parsedDate;
                                        try {
                                            parsedDate = NumberFormat.getInstance().parse(dateString);
                                        } catch (ParseException e1) {
                                            e1.printStackTrace();
                                            parsedDate = null;
                                        }
                                        remoteDate = parsedDate.longValue();

                                        if (!localDates.contains(remoteDate)) {
                                            Map<String, Object> data = dc.getDocument().getData();
                                            // duration, isMock and vehicleIndex are read directly,
                                            // while result falls back to 0 when absent or not
                                            // numeric.
                                            long duration = ((Number) data.get("duration")).longValue();
                                            boolean isMock = (Boolean) data.get("isMock");
                                            
                                            Object resultObj = data.get("result");
                                            double result = 0;
                                            if (resultObj instanceof Number) {
                                                result = ((Number) resultObj).doubleValue();
                                            }
                                            
                                            long vehicleIndex = (Long) data.get("vehicleIndex");

                                            // A row id above zero means the insert succeeded; only
                                            // then are the per-question answers stored under the
                                            // same date.
                                            long rowId = localDb.insertTestLogWithVehicle(remoteDate, duration, isMock, result, vehicleIndex, false);
                                            if (rowId > 0) {
                                                // Each question id maps to 1 for a true answer and 0
                                                // for anything else, so {q7: true, q9: false}
                                                // becomes {q7: 1, q9: 0}.
                                                Map<String, Long> questions = new HashMap<>();
                                                for (Map.Entry<String, Object> q : ((Map<String, Object>) data.get("questions")).entrySet()) {
                                                    questions.put(q.getKey(), Boolean.TRUE.equals(q.getValue()) ? 1L : 0L);
                                                }
                                                if (!questions.isEmpty()) {
                                                    localDb.saveQuestionLogs(questions, remoteDate);
                                                    questionLogsSaved = true;
                                                }
                                            }
                                        }
                                        
                                        if (callback != null) {
                                            callback.onTestLogAdded();
                                        }
                                        break;
                                }
                            }

                            // One rebuild after the loop covers every log inserted in this batch.
                            if (questionLogsSaved) {
                                localDb.rebuildScoresFromLogs();
                            }

                            saveSyncTime();
                        }
                    }
                });

        // Purchases Listener
        if (!AppHelpers.isFullVersionPurchased(localDb) || !AppHelpers.isAllHptUnlocked(appStore)) {
            // Registered only while the full version or allHPT is still locked; the check runs
            // once at registration, so unlocking later does not detach this listener.
            purchasesListener = firestore.collection("purchases")
                    .whereEqualTo("user", user.getUid())
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot qs, FirebaseFirestoreException e) {
                            if (e != null) {
                                AppHelpers.logMessage(context, "(Owned items) Listen failed: " + e);
                                Log.w("firestore_tag", "(Owned items) Listen failed.", e);
                                return;
                            }

                            SnapshotMetadata src = qs.getMetadata();
                            if (!src.hasPendingWrites()) {
                                for (DocumentChange dc : qs.getDocumentChanges()) {
                                    switch (dc.getType()) {
                                        case ADDED:
                                            Map<String, Object> data = dc.getDocument().getData();
                                            String purchaseName = (String) data.get("name");
                                            String purchaseID = (String) data.get("uniqueID");
                                            String purchaseUser = (String) data.get("user");
                                            
                                            // The product name is split on underscores and each
                                            // part checked: AB or A unlocks all categories while
                                            // the full version is not yet owned, B alone unlocks
                                            // nothing, and allHPT unlocks once; a name such as
                                            // AB_allHPT therefore triggers both unlocks.
                                            String[] parts = purchaseName.split("_");
                                            for (String s : parts) {
                                                if (!AppHelpers.isFullVersionPurchased(localDb)) {
                                                    if (TextUtils.equals(s, "AB")) {
                                                        localDb.unlockAllCategoriesInstance(true);
                                                    } else if (!TextUtils.equals(s, "B")) {
                                                        if (TextUtils.equals(s, "A")) {
                                                            localDb.unlockAllCategoriesInstance(true);
                                                        }
                                                    }
                                                }
                                                if (TextUtils.equals(s, "allHPT") && !AppHelpers.isAllHptUnlocked(appStore)) {
                                                    appStore.unlockAllHpt();
                                                }
                                            }
                                            
                                            // The stored token drops the google_ prefix that
                                            // syncPurchases adds to uniqueID, and an item is
                                            // recorded once per name; any error is logged and the
                                            // loop moves on to the next change.
                                            try {
                                                String purchaseToken = purchaseID.replace("google_", "");
                                                if (!localDb.hasOwnedItem(purchaseName)) {
                                                    localDb.insertOwnedItem(purchaseName, purchaseToken, purchaseUser, false);
                                                }
                                            } catch (Exception e1) {
                                                Log.e("update user: ", e1.toString());
                                            }
                                            break;
                                    }
                                }
                                saveSyncTime();
                            }
                        }
                    });
        }
    }

    // ==========================================================================================
    // UPLOAD (Push)
    // ==========================================================================================

    public void syncAppSettings(String uid) {
        // Defaults to true, so a fresh install uploads its settings once; the flag is cleared only
        // after a successful write and set again by the referral link callback.
        if (prefs.getBoolean("app_settings_need_upload", true)) {
            // Mirrors the shape applyRemoteSettings reads, so pulling this document back restores
            // the same values.
            Map<String, Object> synchronizedSettings = new HashMap<>();

            synchronizedSettings.put("referralCount", prefs.getLong("referral_count", 0));

            long statsResetDate = prefs.getLong("statistics_last_reset_time", 0);
            long flagsResetDate = prefs.getLong("flags_last_reset_time", 0);
            String sharingURL = prefs.getString("sharing_url", null);

            Map<String, Object> abData = new HashMap<>();
            abData.put("lastReset", statsResetDate);
            abData.put("lastFlagReset", flagsResetDate);
            // An empty link is left out rather than sent, so with merge the cloud's existing
            // sharingURL is kept.
            if (!TextUtils.isEmpty(sharingURL)) {
                abData.put("sharingURL", sharingURL);
            }
            synchronizedSettings.put("AB", abData);

            synchronizedSettings.put("fbLike", prefs.getBoolean("like_us_on_facebook_done", false));
            synchronizedSettings.put("fbShare", prefs.getBoolean("sharing_on_facebook_done", false));
            synchronizedSettings.put("rated", prefs.getBoolean("rate_done", false));
            synchronizedSettings.put("newsletter", prefs.getBoolean("sharing_on_twitter_done", false));

            // maxV is never uploaded below 1.
            int localMax = prefs.getInt("max_firestore_version", 1);
            if (1 > localMax) {
                localMax = 1;
            }
            synchronizedSettings.put("maxV", localMax);

            // Merge updates only the listed fields and leaves any other fields of the settings
            // document in place.
            firestore.collection("users")
                    .document(uid)
                    .collection("apps")
                    .document("ttUK")
                    .set(synchronizedSettings, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            prefs.edit().putBoolean("app_settings_need_upload", false).commit();
                            saveSyncTime();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // On failure the dirty flag stays set, so the next call retries the
                            // whole upload.
                            AppHelpers.logMessage(context, "syncAppSettings() failed. " + e);
                            Log.w("firestore_tag", "syncAppSettings() failed.", e);
                        }
                    });
        }
    }

    public void syncFlagInfo(String uid) {
        // Each question marked for upload is written to its own FlagInfo document named by its
        // accepted id; the db and v fields match the filters the flags listener queries on.
        Map<String, FlaggedQuestion> localFlags = localDb.loadFlaggedQuestionsNeedUpload();
        for (Map.Entry<String, FlaggedQuestion> entry : localFlags.entrySet()) {
            final FlaggedQuestion flaggedQuestion = entry.getValue();

            Map<String, Object> firestoreObject = new HashMap<>();
            firestoreObject.put("flagged", flaggedQuestion.isFlagged());
            firestoreObject.put("date", flaggedQuestion.getDate());
            firestoreObject.put("db", "AB");
            firestoreObject.put("v", 1);

            firestore.collection("users")
                    .document(uid)
                    .collection("apps")
                    .document("ttUK")
                    .collection("FlagInfo")
                    .document(flaggedQuestion.getAcceptedId())
                    .set(firestoreObject, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Clearing need-upload only after success leaves failed rows to be
                            // retried by a later call.
                            localDb.setQuestionNeedUpload(flaggedQuestion.getId(), false);
                            saveSyncTime();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // PERMISSION_DENIED is treated as final, so the row is marked uploaded
                            // and not retried; any other error leaves it pending.
                            if (e instanceof FirebaseFirestoreException) {
                                if (((FirebaseFirestoreException) e).getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                    localDb.setQuestionNeedUpload(flaggedQuestion.getId(), false);
                                    saveSyncTime();
                                }
                            }

                            AppHelpers.logMessage(context, "syncFlagInfo() failed (" + flaggedQuestion.getAcceptedId() + "). " + e);
                            Log.w("firestore_tag", "syncFlagInfo() failed (" + flaggedQuestion.getAcceptedId() + ")", e);
                        }
                    });
        }
    }

    public void syncAll() {
        // Anonymous users are excluded here, whereas startListening and syncCurrentUserTestLogs
        // only require a user. The four pushes below run asynchronously and may finish in any
        // order.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.isAnonymous()) return;

        String uid = user.getUid();
        syncAppSettings(uid);
        syncFlagInfo(uid);
        syncTestLogs(uid);
        syncPurchases();
    }

    public void syncPurchases() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Purchases are pushed only for users with a uid and a verified email; otherwise rows keep
        // their need-upload mark for a later call.
        if (user == null || TextUtils.isEmpty(user.getUid())) return;
        if (!user.isEmailVerified()) return;

        String uid = user.getUid();
        List<OwnedItem> itemsList = localDb.loadOwnedItemsNeedUpload();
        if (itemsList.size() > 0) {
            for (final OwnedItem item : itemsList) {
                String token = item.getToken();
                Map<String, Object> firestoreObject = new HashMap<>();
                firestoreObject.put("name", item.getName());
                firestoreObject.put("uniqueID", "google_" + token);
                firestoreObject.put("user", uid);

                String temp;
                String key;
                // Firestore treats a slash in a document id as a path separator, so slashes become
                // _slash_ and a different infix marks the rewrite: name full with token a/b gives
                // full_googlemod_a_slash_b, while token ab gives full_google_ab.
                if (token.contains("/")) {
                    temp = token.replace("/", "_slash_");
                    key = "_googlemod_";
                } else {
                    temp = token;
                    key = "_google_";
                }
                
                String autoID = item.getName() + key + temp;
                
                // A plain set without merge replaces the whole purchase document.
                firestore.collection("purchases")
                        .document(autoID)
                        .set(firestoreObject)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                localDb.setOwnedItemNeedUpload(item.getId(), false);
                                saveSyncTime();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // As with flags, PERMISSION_DENIED drops the item from the upload
                                // queue; other errors leave it to be retried.
                                if (e instanceof FirebaseFirestoreException) {
                                    if (((FirebaseFirestoreException) e).getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                        localDb.setOwnedItemNeedUpload(item.getId(), false);
                                        saveSyncTime();
                                    }
                                }

                                AppHelpers.logMessage(context, "syncFlagInfo() failed (" + item.getName() + "). " + e);
                                Log.w("firestore_tag", "syncFlagInfo() failed (" + item.getName() + ")", e);
                            }
                        });
            }
        }
    }

    /**
     * Explicitly syncs current user's test logs.
     */
    public void syncCurrentUserTestLogs() {
        // Unlike syncAll, anonymous users are not excluded here.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;
        
        String uid = user.getUid();
        syncTestLogs(uid);
    }

    public void syncTestLogs(String uid) {
        // The dirty logs' numeric dates build date IN (...) so all their question logs come from
        // one query; dates 100 and 200 give date IN (100,200).
        List<TestLog> testLogs = localDb.loadTestLogsNeedUpload();
        if (testLogs.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("date").append(" IN (");
            for (int i = 0; i < testLogs.size(); i++) {
                TestLog testLog = testLogs.get(i);
                sb.append(testLog.getDate()).append(',');
            }
            sb.replace(sb.length() - 1, sb.length(), ")");

            HashMap<Long, List<QuestionLog>> queryResult = localDb.loadQuestionLogsByDate(sb.toString());

            for (final TestLog testLog : testLogs) {
                final long testLogDate = testLog.getDate();
                // Null when a test has no stored question logs; it is then uploaded with an empty
                // questions map.
                List<QuestionLog> answers = queryResult.get(testLogDate);

                Map<String, Object> firestoreObject = new HashMap<>();
                firestoreObject.put("date", testLogDate);
                firestoreObject.put("duration", testLog.getDuration());
                firestoreObject.put("isMock", testLog.isMock());
                firestoreObject.put("result", testLog.getResult());
                firestoreObject.put("vehicleIndex", testLog.getVehicleIndex());
                firestoreObject.put("db", "AB");
                firestoreObject.put("v", 1);

                Map<String, Boolean> questionsToUpload = new HashMap<>();
                if (answers != null) {
                    for (QuestionLog questionLog : answers) {
                        questionsToUpload.put(questionLog.getQuestionId(), questionLog.getResult());
                    }
                }

                firestoreObject.put("questions", questionsToUpload);

                // The document id is the date as a decimal string, which the test log listener
                // parses back and compares with local dates, so a device does not re-insert its
                // own uploads.
                firestore.collection("users")
                        .document(uid)
                        .collection("apps")
                        .document("ttUK")
                        .collection("TestLogs")
                        .document(String.valueOf(testLogDate))
                        .set(firestoreObject, SetOptions.merge())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Only a successful write clears the mark; otherwise the log is
                                // sent again on the next call.
                                localDb.setTestLogNeedUpload(testLog.getId(), false);
                                saveSyncTime();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // PERMISSION_DENIED removes the log from the upload queue; other
                                // failures keep it pending.
                                if (e instanceof FirebaseFirestoreException) {
                                    if (((FirebaseFirestoreException) e).getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                        localDb.setTestLogNeedUpload(testLog.getId(), false);
                                        saveSyncTime();
                                    }
                                }

                                AppHelpers.logMessage(context, "syncTestLogs() failed (" + testLogDate + "). " + e);
                                Log.w("firestore_tag", "syncTestLogs() failed (" + testLogDate + ")", e);
                            }
                        });
            }
        }
    }
}
