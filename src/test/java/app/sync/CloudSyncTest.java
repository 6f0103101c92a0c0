/*
 * Robolectric tests that drive the app's cloud sync end to end against a Firestore instance shared
 * by every test. They cover local flags, test logs, settings and purchases going up; remote
 * documents coming down through CloudSyncManager listeners; and sign-in and sign-out starting and
 * stopping that flow. Each test gets its own user id and a new TheoryDatabase singleton. Helpers
 * write documents as the server would, read them back through a short-lived snapshot listener, and
 * idle the main looper so queued callbacks run before each assertion. Several tests find controls
 * by their child position in the app's screens.
 */
package app.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import app.theory.db.*;
import com.firebase.ui.auth.KickoffActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.*;
import com.google.firebase.firestore.*;
import com.google.firebase.functions.FirebaseFunctions;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelpers;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.revenuecat.purchases.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import paywall.DatabaseSync;
import stats.AppStatistics;
import zendesk.core.*;

import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * Static, so every test shares one store; the per-test uid below keeps their documents apart.
     */
    private static final FirebaseFirestore store = FirebaseFirestore.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    /**
     * JUnit makes a new instance for each test, so nanoTime gives each test its own user id and
     * document tree.
     */
    private final String uid = "u" + System.nanoTime(), ttUK = "users/" + uid + "/apps/ttUK";
    private TheoryDatabase db;

    @Before
    public void setUp() throws Exception {
        // Clears anything left by an earlier or failed test before the new database and user are
        // set up.
        tearDown();
        db = TheoryDatabase.getInstance(context);
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(uid, "a@b.c", false, true));
    }

    @After
    public void tearDown() throws Exception {
        FirebaseAuth.getInstance().signOut();
        DatabaseSync.setCloudSyncManager(null);
        // Clearing the private static singleton through reflection makes the next getInstance open
        // a new database.
        Field f = TheoryDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void idle() {
        // Robolectric queues main-looper work until the looper is idled, so listeners and
        // callbacks only run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // As the server or another install writes it.
    private static void remote(String path, Map<String, Object> fields) {
        // The merge function ignores the old data and hands back the given fields.
        store.serverMerge(path, old -> fields);
        idle();
    }

    private static Map<String, Object> read(String path) {
        // "users/u1/apps/ttUK" splits into the collection "users/u1/apps" and the document "ttUK".
        int cut = path.lastIndexOf('/');
        Object[] out = new Object[1];
        var r = store.collection(path.substring(0, cut)).document(path.substring(cut + 1))
                .addSnapshotListener((s, e) -> out[0] = s.getData());
        idle();
        r.remove();
        // Holds null when the document does not exist, which the polling loops use as their wait
        // condition.
        return (Map<String, Object>) out[0];
    }

    // As MainActivity starts it.
    private void listen() {
        DatabaseSync.setCloudSyncManager(new CloudSyncManager(context, store));
        // Idling afterwards lets the first snapshots land, so their effects can be asserted right
        // away.
        DatabaseSync.getCloudSyncManager().startListening(null);
        idle();
    }

    private void flag(String acceptedId, boolean upload) {
        // loadFlaggedQuestions is keyed by accepted id; its row id is what setFlagged takes.
        db.setFlagged(db.loadFlaggedQuestions("accepted_id='" + acceptedId + "'").get(acceptedId).getId(), true, upload);
    }

    private Map<String, Boolean> answers(long date) {
        Map<String, Boolean> answers = new HashMap<>();
        // Maps each question id to its result for one test date, which makes the local and
        // uploaded answers comparable.
        for (QuestionLog q : db.loadQuestionLogsByDate("date=" + date).get(date)) {
            answers.put(q.getQuestionId(), q.getResult());
        }
        return answers;
    }

    private static ViewGroup open(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        // Returns the root view of the fragment now in the main container; callers then index its
        // children by position.
        return (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_view).getView();
    }

    // Profile's "Sign in", then the sign-in screen.
    private static void signIn(MainActivity activity, boolean accept) {
        activity.onSignInRequested();
        // The sign-in screen is started for a result; it is built here from that intent and its
        // result is fed back by hand.
        var started = shadowOf(activity).getNextStartedActivityForResult();
        var kickoff = Robolectric.buildActivity(KickoffActivity.class, started.intent).setup().get();
        ((ViewGroup) ((ViewGroup) kickoff.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(accept ? 0 : 1).performClick();
        // Without receiveResult the activity would never see the sign-in outcome.
        shadowOf(activity).receiveResult(started.intent, shadowOf(kickoff).getResultCode(), shadowOf(kickoff).getResultIntent());
        idle();
    }

    @Test
    public void signInStartsSyncAndSignOutStopsIt() throws Exception {
        // Signed out first, so the activity starts without a user and the first sign-in can be
        // refused.
        FirebaseAuth.getInstance().signOut();
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity, false);
        var failed = ShadowDialog.getLatestDialog();
        // A refused sign-in should leave a dialog whose message mentions cancelling.
        assertTrue(failed.isShowing() && ((TextView) failed.findViewById(android.R.id.message)).getText().toString().contains("cancel"));

        flag("AB0001", true);
        db.insertOwnedItem("AB", "tok/1", null, true);
        // Local state created before sign-in (a flag, an owned item with no user, an entitlement)
        // should all be uploaded or applied once sign-in succeeds.
        Purchases.getSharedInstance().setTestCustomerInfo(new CustomerInfo(new EntitlementInfos(
                Map.of("car", new EntitlementInfo()))));
        signIn(activity, true);
        var user = FirebaseAuth.getInstance().getCurrentUser();
        String path = "users/" + user.getUid(), tt = path + "/apps/ttUK";
        // Polls for up to about 3 seconds until the user document appears.
        for (int i = 0; i < 300 && read(path) == null; i++) Thread.sleep(10);
        assertNotNull(read(path)); // extra data
        // The purchase document id writes the "/" in the token "tok/1" as "_slash_".
        assertEquals(user.getUid(), read("purchases/AB_googlemod_tok_slash_1").get("user"));
        assertEquals(user.getEmail(), ((AnonymousIdentity) Zendesk.INSTANCE.getIdentity()).getEmail());
        assertTrue(new UnlockPreferences(context).isFullUnlocked() && db.loadFlaggedQuestionsNeedUpload().isEmpty());
        assertEquals(true, read(tt + "/FlagInfo/AB0001").get("flagged"));
        // A later flag goes up through the same CloudSyncManager: no new link is asked for.
        prefs.edit().putString("sharing_url", "kept").commit();
        flag("AB0002", true);
        DatabaseSync.sync(context);
        idle();
        assertEquals(true, read(tt + "/FlagInfo/AB0002").get("flagged"));
        assertEquals("kept", prefs.getString("sharing_url", null));
        remote(tt, Map.of("referralCount", 4));
        assertEquals(4, prefs.getLong("referral_count", 0));

        // Child 2 of the profile screen is its sign-out control.
        open(activity, R.id.menu_my_profile).getChildAt(2).performClick(); // Sign out
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After sign-out the listener should be gone, so this change must not reach
        // referral_count.
        remote(tt, Map.of("referralCount", 9));
        assertEquals(4, prefs.getLong("referral_count", 0));
    }

    @Test
    public void practiceRunReachesAnotherInstall() throws Exception {
        // Opens the practice tests screen from the navigation menu and takes its first child,
        // which holds the run's controls.
        var run = (ViewGroup) open(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.menu_practice_tests).getChildAt(0);
        run.getChildAt(0).performClick();
        run.getChildAt(2).performClick();
        idle();
        var flagged = db.loadFlaggedQuestions("is_flagged>0").keySet().iterator().next();
        assertEquals(true, read(ttUK + "/FlagInfo/" + flagged).get("flagged"));
        while (run.getChildAt(2) instanceof CheckBox) run.getChildAt(3).performClick();
        // The loop has stepped through the questions until child 2 is no longer a CheckBox, that
        // is, until the run ends.
        idle();
        long date = db.loadTestLogs(null, null).get(0).getDate();
        var answers = answers(date);
        assertEquals(answers, read(ttUK + "/TestLogs/" + date).get("questions"));
        assertTrue(db.loadFlaggedQuestionsNeedUpload().isEmpty() && db.loadTestLogsNeedUpload().isEmpty());

        // Deleting the database and clearing settings makes the later setUp and listen act like a
        // fresh install for the same uid.
        context.deleteDatabase("theory_database.db");
        prefs.edit().clear().commit();
        setUp();
        listen();
        assertEquals(Set.of(flagged), db.loadFlaggedQuestions("is_flagged>0").keySet());
        assertEquals(answers, answers(date));
    }

    @Test
    public void settingsAreAppliedAndUploaded() {
        prefs.edit().putBoolean("sharing_on_facebook_done", true).commit();
        remote(ttUK, Map.of("referralCount", 3, "AB", Map.of("sharingURL", "link"), "fbLike", true, "maxV", 4));
        listen();
        // The value types matter: the referral count is stored as a long (3L) and
        // max_firestore_version as an int (4).
        assertTrue(prefs.getAll().entrySet().containsAll(Map.of("referral_count", 3L, "sharing_url", "link",
                "like_us_on_facebook_done", true, "max_firestore_version", 4, "app_settings_need_upload", false).entrySet()));
        assertEquals(true, read(ttUK).get("fbShare"));
    }

    @Test
    public void purchaseUnlocksFullVersionAndAllHpt() {
        // The purchase names the test user, so the listener applies it to this install.
        remote("purchases/p" + uid, Map.of("name", "AB_allHPT", "uniqueID", "google_tok", "user", uid));
        listen();
        assertTrue(AppHelpers.isFullVersionPurchased(db) && AppStatistics.getInstance(context).isAllHptUnlocked()
                && db.hasOwnedItem("AB_allHPT"));
    }

    @Test
    public void remoteFlagWinsOnlyWhenNewer() {
        flag("AB0001", true);
        long local = db.loadFlaggedQuestionsNeedUpload().get("AB0001").getDate();
        String doc = ttUK + "/FlagInfo/AB0001";
        // The remote date is 100 older than the local flag, so the local flagged state and its
        // pending upload stay.
        remote(doc, Map.of("flagged", false, "date", local - 100, "db", "AB", "v", 1));
        listen();
        assertTrue(db.loadFlaggedQuestionsNeedUpload().get("AB0001").isFlagged());
        // Only the date is sent, so the document's earlier flagged=false stays and now carries a
        // date 100 newer than the local one.
        remote(doc, Map.of("date", local + 100));
        var q = db.loadFlaggedQuestions("accepted_id='AB0001'").get("AB0001");
        assertTrue(!q.isFlagged() && q.getDate() == local + 100);
    }

    @Test
    public void resetsApplyOnlyWhenNewerAndStay() throws Exception {
        long t = AppHelpers.nowSince2001Seconds();
        // The stored reset times are t-1000, so the remote resets at t-2000 below are older and
        // must be ignored.
        prefs.edit().putLong("statistics_last_reset_time", t - 1000).putLong("flags_last_reset_time", t - 1000).commit();
        db.saveQuestionLogs(Map.of("AB0001", 1L), t - 3000);
        db.insertTestLogForVehicle(t - 3000, 60, true, 100, true);
        flag("AB0002", true);
        listen();
        DatabaseSync.sync(context);
        remote(ttUK, Map.of("AB", Map.of("lastReset", t - 2000, "lastFlagReset", t - 2000)));
        assertTrue(db.loadTestLogs(null, null).size() == 1 && db.loadFlaggedQuestions("is_flagged>0").size() == 1);
        // Another install resets both: the cloud clears its copies from before each time.
        MainActivity.resetStatistics(FirebaseFunctions.getInstance(), t);
        MainActivity.resetFlags(FirebaseFunctions.getInstance(), t + 100);
        // Polls for up to about 3 seconds until the cloud flag document is gone.
        for (int i = 0; i < 300 && read(ttUK + "/FlagInfo/AB0002") != null; i++) Thread.sleep(10);
        idle();
        assertNull(read(ttUK + "/TestLogs/" + (t - 3000)));
        assertTrue(db.loadTestLogs(null, null).isEmpty() && db.loadQuestionLogsByDate(null).isEmpty()
                && db.loadFlaggedQuestions("is_flagged>0").isEmpty());
        listen();
        // A new listener must not bring the cleared logs back.
        assertTrue(db.loadTestLogs(null, null).isEmpty());
    }

    @Test
    public void refusedUploadsAreMarkedDone() {
        flag("AB0001", true);
        db.insertTestLogForVehicle(AppHelpers.nowSince2001Seconds(), 60, false, 50, true);
        var sync = new CloudSyncManager(context, store);
        sync.syncFlagInfo("other"); // refused
        sync.syncTestLogs("other");
        idle();
        // Need-upload lists are empty even though the uploads were refused, so those rows are not
        // retried.
        assertTrue(db.loadFlaggedQuestionsNeedUpload().isEmpty() && db.loadTestLogsNeedUpload().isEmpty());
    }
}
