/*
 * Robolectric tests of TheoryDatabase against the bundled question data: question selection by
 * topic and score, search, flags and their resets, answer streaks rebuilt from logs, category
 * locks and stats, test logs, question logs, owned items, and replacement of an older stored
 * database. Each test starts from a new singleton by clearing its static field through reflection.
 * Helpers read single columns straight from the questions table and sort returned accepted ids, so
 * assertions do not depend on random order.
 */
package app.theory.db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;

import app.sync.UnlockPreferences;
import categories.CategoryStats;
import com.lanrizo.theorytest.questions.AnswerScore;
import questions.AnswerItem;
import questions.QuestionWithAnswers;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Rows as in src/build/theory_database.sql: topics 0-5 (4, 5 locked), 19 questions in topics 0-3.
@RunWith(RobolectricTestRunner.class)
public class TheoryDatabaseTest {
    /**
     * Kept in sorted order because ids() sorts its result; "AB0…" ids sort before
     * "AB1002CaseStudy".
     */
    private static final List<String> TOPIC_1 = Arrays.asList("AB0011", "AB0012", "AB0013", "AB0014", "AB1002CaseStudy");
    private Context context;
    private TheoryDatabase db;

    @Before
    public void setUp() throws Exception {
        // Without this, getInstance would return the database left by an earlier test.
        resetInstance();
        context = RuntimeEnvironment.getApplication();
        db = TheoryDatabase.getInstance(context);
    }

    private static void resetInstance() throws Exception {
        Field instance = TheoryDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private long id(String acceptedId) {
        return column("_id", acceptedId);
    }

    private long score(String acceptedId) {
        return column("last_correct_attempts", acceptedId);
    }

    private long column(String name, String acceptedId) {
        // The column name is concatenated into the SQL and the accepted id is bound; db.database
        // is reachable because the test shares the class's package.
        return DatabaseUtils.longForQuery(db.database, "SELECT " + name + " FROM questions WHERE accepted_id=?", new String[]{acceptedId});
    }

    private SharedPreferences caseStudies() {
        return context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE);
    }

    private static List<String> ids(List questions) {
        List<String> ids = new ArrayList<>();
        // The list is raw, so each item is cast; sorting makes randomly ordered results
        // comparable.
        for (Object q : questions) ids.add(((QuestionWithAnswers) q).getAcceptedId());
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void loadsQuestionsWithAnswers() {
        List<QuestionWithAnswers> random = db.loadRandomQuestionsLimit(3);
        assertEquals(3, random.size());
        for (QuestionWithAnswers q : random) {
            assertEquals(4, q.getAnswers().size());
            assertEquals(1, q.getAnswers().stream().filter(AnswerItem::isCorrect).count());
        }
        // The second argument 0 returns every question of topic 1.
        assertEquals(TOPIC_1, ids(db.loadRandomQuestions(new long[]{1}, 0, 0)));
        db.setAttemptCount(id("AB0011"), -2);
        db.setAttemptCount(id("AB0012"), 1);
        db.setAttemptCount(id("AB0021"), -1);
        // With the second argument 1, AB0011 (-2) and AB0012 (1) drop out, leaving the three
        // questions at 0. AB0021 belongs to another topic.
        assertEquals(TOPIC_1.subList(2, 5), ids(db.loadRandomQuestions(new long[]{1}, 1, 0)));
        // With 2, only the negative score in topic 1 is returned, which is AB0011's -2.
        assertEquals(Arrays.asList("AB0011"), ids(db.loadRandomQuestions(new long[]{1}, 2, 0)));
        // Three questions were given counts, so 19 - 3 = 16 stay unanswered.
        assertEquals(16, db.loadRandomUnansweredQuestions().size());
        List<QuestionWithAnswers> incorrect = db.loadIncorrectQuestions();
        // AB0011 at -2 comes before AB0021 at -1.
        assertEquals("AB0011", incorrect.get(0).getAcceptedId());
        assertEquals("AB0021", incorrect.get(1).getAcceptedId());
    }

    @Test
    public void flaggedTopicJoinsTheOtherTopicsAndTheTypeFilterCoversBoth() {
        db.setFlagged(id("AB0031"), true, false);
        List<String> topic1AndFlagged = new ArrayList<>(TOPIC_1);
        // Index 4 keeps the list sorted, because AB0031 falls between AB0014 and AB1002CaseStudy.
        topic1AndFlagged.add(4, "AB0031");
        assertEquals(Arrays.asList("AB0031"), ids(db.loadRandomQuestions(new long[]{-1}, 0, 0)));
        assertEquals(topic1AndFlagged, ids(db.loadRandomQuestions(new long[]{1, -1}, 0, 0)));
        assertEquals(topic1AndFlagged, ids(db.loadRandomQuestions(new long[]{-1, 1}, 0, 0)));
        db.setAttemptCount(id("AB0031"), -1);
        // The score filter applies to the flagged question too: AB0031 at -1 is the only negative
        // one, and at filter 1 it drops out.
        assertEquals(Arrays.asList("AB0031"), ids(db.loadRandomQuestions(new long[]{1, -1}, 2, 0)));
        assertEquals(TOPIC_1, ids(db.loadRandomQuestions(new long[]{1, -1}, 1, 0)));
    }

    @Test
    public void searchMatchesTheStartOfAWordInQuestionsAndAnswers() {
        assertEquals(Arrays.asList("AB0001", "AB0004"), ids(db.searchQuestions("mirror")));
        // A string from inside a word, such as "irrors" in "mirrors", finds nothing.
        assertTrue(db.searchQuestions("irrors").isEmpty());
    }

    @Test
    public void flagsSetClearCountAndReset() {
        SharedPreferences prefs = context.getSharedPreferences("flags", Context.MODE_PRIVATE);
        db.setFlagged(id("AB0001"), true, true);
        db.setFlagged(id("AB0002"), true, false);
        db.setFlagged(id("AB0041"), true, false);
        // Three questions were flagged, but the count leaves out AB0041, so it is 2.
        assertEquals(2, db.countFlaggedQuestions());
        assertEquals(Collections.singleton("AB0001"), db.loadFlaggedQuestionsNeedUpload().keySet());
        db.setFlagged(id("AB0002"), false, false);
        assertEquals(1, db.countFlaggedQuestions());
        db.clearFlags();
        assertTrue(db.loadFlaggedQuestions("is_flagged>0 OR flagged_need_upload>0").isEmpty());
        db.setFlagged(id("AB0001"), true, true);
        // resetFlags returns the reset time it stores, which is checked against the preference
        // below.
        long resetTime = db.resetFlags(prefs);
        assertTrue(db.loadFlaggedQuestions("is_flagged>0 OR flagged_need_upload>0").isEmpty());
        assertEquals(resetTime, prefs.getLong("flags_last_reset_time", 0));
    }

    @Test
    public void resetFlagsBeforeKeepsLaterFlags() {
        SharedPreferences prefs = context.getSharedPreferences("flags", Context.MODE_PRIVATE);
        db.updateFlag(id("AB0001"), true, 100, false);
        db.updateFlag(id("AB0002"), true, 200, false);
        db.updateFlag(id("AB0003"), true, 300, false);
        // Only flags dated strictly before 200 are cleared, so the flags at 200 and 300 stay.
        db.resetFlagsBefore(prefs, 200);
        assertEquals(Set.of("AB0002", "AB0003"), db.loadFlaggedQuestions("is_flagged>0").keySet());
        // 250 is after the stored 200, so it applies and clears the flag at 200.
        db.resetFlagsBefore(prefs, 250);
        assertEquals(Set.of("AB0003"), db.loadFlaggedQuestions("is_flagged>0").keySet());
        // Older than the stored reset time: nothing changes.
        db.updateFlag(id("AB0001"), true, 100, false);
        // 150 is older than the stored 250, so the reset is skipped and AB0001's new flag at 100
        // stays.
        db.resetFlagsBefore(prefs, 150);
        assertEquals(Set.of("AB0001", "AB0003"), db.loadFlaggedQuestions("is_flagged>0").keySet());
        assertEquals(250, prefs.getLong("flags_last_reset_time", 0));
    }

    @Test
    public void scoresAreAStreakRebuiltFromTheQuestionLogs() {
        // Same-sign answers extend the streak by one, and a change of sign restarts it at +1 or
        // -1.
        assertEquals(1, AnswerScore.nextScore(0, true));
        assertEquals(-1, AnswerScore.nextScore(0, false));
        assertEquals(3, AnswerScore.nextScore(2, true));
        assertEquals(-3, AnswerScore.nextScore(-2, false));
        assertEquals(1, AnswerScore.nextScore(-2, true));
        assertEquals(-1, AnswerScore.nextScore(2, false));

        db.saveQuestionLogs(Map.of("AB0001", 1L, "AB0002", -1L, "AB1001CaseStudy", 1L), 100);
        db.saveQuestionLogs(Map.of("AB0001", 1L, "AB0002", 1L, "AB1001CaseStudy", -1L), 200);
        db.saveQuestionLogs(Map.of("AB0001", 1L), 300);
        db.rebuildScoresFromLogs();
        // AB0001 is right, right, right, giving 1, 2, 3.
        assertEquals(3, score("AB0001"));
        // AB0002 is wrong then right, giving -1 then 1.
        assertEquals(1, score("AB0002"));
        // The case study's table score stays 0, while its -1 streak goes to preferences.
        assertEquals(0, score("AB1001CaseStudy"));
        // Of the 19 questions, 1 has score 3 (1/19) and 17 have score 0 (17/19).
        assertEquals(100f / 19, db.getPercentCorrectAtAttempts(3), 0.01f);
        assertEquals(100f * 17 / 19, db.getPercentCorrectAtAttempts(0), 0.01f);
        // Case-study scores live in preferences; only a new game clears them.
        assertEquals(-1, caseStudies().getInt("AB1001CaseStudy", 0));
        // false leaves the case-study preferences alone; true removes them.
        db.resetAttemptCounts(false);
        assertEquals(0, score("AB0001"));
        assertEquals(-1, caseStudies().getInt("AB1001CaseStudy", 0));
        db.resetAttemptCounts(true);
        assertFalse(caseStudies().contains("AB1001CaseStudy"));
    }

    @Test
    public void categoriesStatsNamesAndLocks() {
        db.setAttemptCount(id("AB0001"), 1);
        List<CategoryStats> stats = db.loadCategoryStats(true);
        assertEquals(6, stats.size());
        // One of topic 0's five questions was scored 1, giving 20.
        assertEquals(20, stats.get(0).getPassPercentage());
        assertEquals(5, stats.get(0).getQuestionCount());
        assertEquals(4, stats.get(5).getQuestionCount());
        assertFalse(stats.get(3).isLocked());
        assertTrue(stats.get(4).isLocked());
        assertEquals("Motorway driving", db.loadTopicNames().get(4L));
        assertEquals(Arrays.asList(0L, 1L, 2L, 3L), db.loadUnlockedTopicIndices());
        // 4 and 5 are the only locked topics; this call unlocks 4 and returns true.
        assertTrue(db.unlockRandomCategory(true));
        assertEquals(Arrays.asList(0L, 1L, 2L, 3L, 4L), db.loadUnlockedTopicIndices());
        db.lockAllCategories(true);
        assertEquals(0, db.countUnlockedPrimaryCategoriesInstance());
        db.unlockAllCategoriesInstance(true);
        assertEquals(db.countPrimaryCategoriesInstance(), db.countUnlockedPrimaryCategoriesInstance());
        // With every category unlocked, nothing is left to unlock and false is returned.
        assertFalse(db.unlockRandomCategory(true));
    }

    @Test
    public void combinedSelectionKeepsAnOrInsideItsBrackets() {
        // Only topic 0's five questions come back, so the OR did not let the locked topic 4 in.
        assertEquals(5, db.loadQuestionsWhere("primary_topic_index=4 OR primary_topic_index=0", null, null, null, null).size());
        // Unbracketed, "A OR B AND unlock filter" would count AB0041 without the filter and give
        // 2; bracketed, it gives 1.
        assertEquals(1, db.countFlaggedQuestionsWhere("accepted_id='AB0041' OR accepted_id='AB0001'", null));
    }

    @Test
    public void testLogsAndQuestionLogs() {
        long first = db.insertTestLogForVehicle(1000, 60, true, 0.8, true);
        db.insertTestLogWithVehicle(2000, 50, true, 0.9, 1, false);
        db.insertTestLogForVehicle(3000, 40, false, 0.5, false);
        db.insertTestLogForVehicle(4000, 30, true, 0.7, false);
        List<TestLog> mocks = db.loadMockTestLogs();
        // Of the four logs, only those at 1000 and 4000 are returned, newest first.
        assertEquals(2, mocks.size());
        assertEquals(4000, mocks.get(0).getDate());
        assertEquals(1000, mocks.get(1).getDate());
        // The log at 1000 is the only one inserted with the last argument true.
        assertEquals(first, db.loadTestLogsNeedUpload().get(0).getId());
        db.setTestLogNeedUpload(first, false);
        assertTrue(db.loadTestLogsNeedUpload().isEmpty());
        // The cutoff is exclusive, so the log at 2000 stays.
        db.deleteTestLogsBefore(2000);
        assertEquals(Arrays.asList(2000L, 3000L, 4000L), db.loadTestLogDatesInstance());

        db.saveQuestionLogs(Map.of("AB0001", 1L, "AB0002", -1L), 1000);
        db.saveQuestionLogs(Map.of("AB0001", -1L), 2000);
        Map<Long, List<QuestionLog>> byDate = db.loadQuestionLogsByDate("date IN (1000)");
        assertEquals(Collections.singleton(1000L), byDate.keySet());
        Map<String, Boolean> results = new HashMap<>();
        for (QuestionLog log : byDate.get(1000L)) results.put(log.getQuestionId(), log.getResult());
        assertEquals(Map.of("AB0001", true, "AB0002", false), results);
        // The groups are per question, not per date: AB0001 holds true at 1000 then false at 2000,
        // and AB0002 forms the second group.
        List<List<QuestionLog>> groups = db.loadQuestionLogGroups();
        assertEquals(2, groups.size());
        assertEquals(Arrays.asList(true, false), Arrays.asList(groups.get(0).get(0).getResult(), groups.get(0).get(1).getResult()));
        assertEquals("AB0002", groups.get(1).get(0).getQuestionId());
        // The cutoff is exclusive here as well, leaving only the logs at 2000.
        db.deleteQuestionLogsBefore(2000);
        assertEquals(Collections.singleton(2000L), db.loadQuestionLogsByDate(null).keySet());
    }

    @Test
    public void ownedItems() {
        long id = db.insertOwnedItem("full_version", "token1", "user1", true);
        db.insertOwnedItem("extra", "token2", "user1", false);
        assertTrue(db.hasOwnedItem("full_version"));
        assertFalse(db.hasOwnedItem("other"));
        List<OwnedItem> waiting = db.loadOwnedItemsNeedUpload();
        // Only the item inserted with the last argument true waits for upload.
        assertEquals(1, waiting.size());
        assertEquals("token1", waiting.get(0).getToken());
        db.setOwnedItemNeedUpload(id, false);
        assertTrue(db.loadOwnedItemsNeedUpload().isEmpty());
    }

    @Test
    public void olderStoredDatabaseIsReplacedByTheAssetAndTheHookRuns() throws Exception {
        db.insertOwnedItem("full_version", "token1", "user1", false);
        // Setting the stored version below the bundled one (10) makes the next open replace the
        // file with the asset copy.
        db.database.setVersion(9);
        db.close();
        resetInstance();
        new UnlockPreferences(context).setFullUnlocked(true);
        db = TheoryDatabase.getInstance(context);
        assertEquals(10, db.database.getVersion());
        // The owned item was in the replaced file, so it is gone.
        assertFalse(db.hasOwnedItem("full_version"));
        // The hook (DatabaseSync.syncAfterUpgrade) restores the full unlock on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // All six primary categories come back unlocked from the full-unlock preference set before
        // reopening.
        assertEquals(6, db.countUnlockedPrimaryCategoriesInstance());
    }
}
