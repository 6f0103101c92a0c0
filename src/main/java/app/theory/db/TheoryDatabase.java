/*
 * Wraps the SQLite question bank bundled as theory_database.db (schema version 10) in one shared
 * helper that reads questions, answers, categories and logs, and writes flags, scores, lock states
 * and upload markers. getInstance builds the helper once from the application context. The
 * constructor opens the writable database and fixes the table and column names that the instance
 * query builders splice into their SQL. Question loads run in two passes: a questions query builds
 * QuestionWithAnswers objects and an accepted_id IN list, then one answers query sorted by
 * accepted_id fills each question's answer list. The *_need_upload columns are set by the setters
 * and read by the NeedUpload loaders, and the static overloads take any open SQLiteDatabase handle
 * instead of this instance's.
 */
package app.theory.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import categories.CategoryStats;
import com.lanrizo.theorytest.auxiliary.AppHelpers;
import com.lanrizo.theorytest.db.dbassethelper.SQLiteAssetHelper;
import com.lanrizo.theorytest.questions.AnswerScore;
import paywall.DatabaseSync;
import questions.AnswerItem;
import questions.QuestionWithAnswers;
import results.MockTestResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Extends SQLiteAssetHelper; its onUpgrade and onDatabaseReplaced callbacks are overridden below
 * to log the upgrade and to run a resync.
 */
public class TheoryDatabase extends SQLiteAssetHelper {
    /**
     * The single shared helper, created lazily by getInstance and protected only by that method's
     * synchronized lock.
     */
    private static TheoryDatabase instance;

    /**
     * Writable handle opened once in the constructor. The instance methods pass it to the static
     * helpers of the same names.
     */
    public SQLiteDatabase database;
    /**
     * Application context, used for SharedPreferences access in resetAttemptCounts and saveScore.
     */
    private Context context;
    /**
     * Case-study score preferences, fetched on the first saveScore call for a CaseStudy id and
     * reused afterwards.
     */
    private SharedPreferences preferences;


    /**
     * Synchronized, so concurrent first calls build only one helper. Only the first caller's
     * context is used, and its application context is stored rather than the caller's own. Later
     * calls ignore their argument.
     */
    public static synchronized TheoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TheoryDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private TheoryDatabase(Context context) {
        // Opens theory_database.db at version 10 with the default cursor factory. Calling
        // getWritableDatabase right after can run onUpgrade while the object is still being
        // constructed.
        super(context, "theory_database.db", null, 10);
        this.context = context;
        database = getWritableDatabase();
        // These names belong to the primary topic set and must stay consistent with one another.
        // The JOINs pair questionTopicColumn with categoryTopicColumn inside categoriesTable, and
        // unlockedFilter tests topicIndexColumn.
        categoriesTable = "primary_categories";
        topicIndexColumn = "primary_topic_index";
        unlockedFilter = "primary_topic_index>=0";
        categoryTopicColumn = "primary_categories.topic_index";
        questionTopicColumn = "questions.primary_topic_index";
        // primaryTopics is already true here, because field initialisers run before the
        // constructor body, so vehicleIndex becomes 0.
        vehicleIndex = toTopicFlag(primaryTopics);
    }

    /**
     * Chooses the topic column for log grouping and category counting. No method in this class
     * changes it after its initialiser.
     */
    private boolean primaryTopics = true;
    /**
     * These null initialisers run before the constructor body, so the values assigned in the
     * constructor are the ones that remain.
     */
    private String categoriesTable = null;
    private String topicIndexColumn = null;
    private String unlockedFilter = null;
    private String categoryTopicColumn = null;
    private String questionTopicColumn = null;
    /**
     * Topic flag that insertTestLogForVehicle writes into test_logs.vehicle_index and that
     * loadMockTestLogs matches: 0 for primary topics, 1 otherwise.
     */
    private int vehicleIndex = -1;

    @Override
    public void onDatabaseReplaced(Context context) {
        super.onDatabaseReplaced(context);
        System.err.println("XXX: After upgrade");
        DatabaseSync.syncAfterUpgrade(context);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        System.err.println("XXX: Database upgrade " + oldVersion + " -> " + newVersion);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails. needUpload
     * is stored as the integer 1 or 0.
     */
    public long insertOwnedItem(String name, String uniqueId, String userId, boolean needUpload) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("unique_id", uniqueId);
        values.put("user_id", userId);
        values.put("owned_item_need_upload", needUpload ? 1 : 0);
        return database.insert("owned_items", null, values);
    }

    /**
     * Changes only the upload marker of the question row with this _id. is_flagged and
     * flagged_time keep their values.
     */
    public void setQuestionNeedUpload(long id, boolean needUpload) {
        ContentValues values = new ContentValues();
        values.put("flagged_need_upload", needUpload ? 1 : 0);
        database.update("questions", values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Same pattern as setQuestionNeedUpload, applied to the owned_items row with this _id.
     */
    public void setOwnedItemNeedUpload(long id, boolean needUpload) {
        ContentValues values = new ContentValues();
        values.put("owned_item_need_upload", needUpload ? 1 : 0);
        database.update("owned_items", values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Maps the primary/secondary choice to the integer stored in logs: true gives 0 and false
     * gives 1. For example, an old log row with is_primary=1 becomes topic index 0.
     */
    private static int toTopicFlag(boolean primaryTopics) {
        return primaryTopics ? 0 : 1;
    }

    /**
     * Stamps the row with this instance's vehicleIndex, whereas insertTestLogWithVehicle takes the
     * value from the caller.
     */
    public long insertTestLogForVehicle(long date, long duration, boolean isMock, double grade, boolean needUpload) {
        return insertTestLog(database, date, duration, isMock, grade, vehicleIndex, needUpload);
    }

    /**
     * Static, so it can write into any open handle. The grade goes into the result column and the
     * two booleans become 0 or 1. Returns the row id, or -1 on failure.
     */
    public static long insertTestLog(SQLiteDatabase database, long date, long duration, boolean isMock, double grade, long vehicleIndex, boolean needUpload) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("duration", duration);
        values.put("is_mock", isMock ? 1 : 0);
        values.put("result", grade);
        values.put("vehicle_index", vehicleIndex);
        values.put("test_need_upload", needUpload ? 1 : 0);
        return database.insert("test_logs", null, values);
    }

    /**
     * Writes the batch through this instance's handle; see insertQuestionLogs.
     */
    public void saveQuestionLogs(Map<String, Long> logsData, long now) {
        insertQuestionLogs(database, logsData, now);
    }

    /**
     * Writes one questions_logs_v2 row per map entry, and every row gets the same date. For
     * example, {q1:1, q2:-1} at now=500 yields the rows (q1,1,500) and (q2,-1,500).
     */
    public static void insertQuestionLogs(SQLiteDatabase database, Map<String, Long> logsData, long now) {
        // An empty map returns before any statement is compiled or any transaction is opened.
        if (logsData.size() <= 0) {
            return;
        }

        String insertQuery = "INSERT INTO questions_logs_v2(accepted_id, answered_correctly, date) VALUES (?,?,?);";
        // Compiled once and rebound for each entry, so the INSERT is not parsed again for every
        // row.
        SQLiteStatement statement = database.compileStatement(insertQuery);

        // A single transaction wraps all the inserts, so the batch is committed together rather
        // than row by row.
        database.beginTransaction();

        for (Map.Entry<String, Long> entry : logsData.entrySet()) {
            // Clears the previous entry's bound values before the next entry is bound.
            statement.clearBindings();
            statement.bindString(1, entry.getKey());
            statement.bindLong(2, entry.getValue());
            statement.bindLong(3, now);
            statement.execute();
        }

        // Marking the transaction successful before endTransaction makes endTransaction commit;
        // otherwise it would roll the batch back.
        database.setTransactionSuccessful();
        database.endTransaction();
        statement.close();
    }

    /**
     * ANDs two optional WHERE fragments and wraps each in parentheses, so an OR inside either one
     * cannot spread into the other. For example, "a OR b" with "c" gives "(a OR b) AND (c)". If
     * only one is non-empty, it is returned unchanged. If both are empty or null, the result is
     * null, which the query methods treat as no WHERE clause.
     */
    private String combineSelections(String where, String filter) {
        boolean hasWhere = !TextUtils.isEmpty(where);
        boolean hasFilter = !TextUtils.isEmpty(filter);
        if (hasWhere || hasFilter) {
            if (hasWhere) {
                if (hasFilter) {
                    return "(" + where + ") AND (" + filter + ")";
                } else {
                    return where;
                }
            } else {
                return filter;
            }
        } else {
            return null;
        }
    }

    // Entries whose answering times follow each other one by one form a single group.
    public static List<QuestionLogGroup> loadQuestionLogs(SQLiteDatabase database, boolean primaryTopics) {
        // Reads the questions_logs table, not questions_logs_v2, oldest first. Each group takes
        // its time, converted by toSince2001Seconds, and its topic flag from the first row of its
        // run.
        List<QuestionLogGroup> logs = new ArrayList<>();
        String[] columns = new String[]{"accepted_id", "answered_correctly", "answering_time", "is_primary"};
        Cursor cursor = database.query("questions_logs", columns, null, null, null, null, "answering_time ASC", null);
        // A missing or empty result returns the empty list.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            int answeredCorrectly = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            long date = cursor.getLong(cursor.getColumnIndex("answering_time"));
            boolean isPrimary = cursor.getInt(cursor.getColumnIndex("is_primary")) > 0;
            long dateOnly = AppHelpers.toSince2001Seconds(date);
            int topicIndex = toTopicFlag(isPrimary);
            HashMap<String, Long> answersMap = new HashMap<String, Long>();
            // A correct answer is stored as 1 and a wrong one as -1, keyed by accepted id. If an
            // id repeats within one group, only its last answer is kept.
            answersMap.put(acceptedId, answeredCorrectly > 0 ? 1L : -1L);
            logs.add(new QuestionLogGroup(dateOnly, topicIndex, answersMap));

            while (cursor.moveToNext()) {
                // date holds the time the next row must have to extend the run, one more than the
                // previous row. For example, times 100, 101 and 102 form one group; a following
                // 105 fails the check against 103 and starts a new group.
                ++date;
                acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                answeredCorrectly = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                long dateTime = cursor.getLong(cursor.getColumnIndex("answering_time"));
                isPrimary = cursor.getInt(cursor.getColumnIndex("is_primary")) > 0;
                if (dateTime == date) {
                    answersMap.put(acceptedId, answeredCorrectly > 0 ? 1L : -1L);
                } else {
                    // A break in the run starts a new group with that row's own converted time and
                    // topic flag.
                    dateOnly = AppHelpers.toSince2001Seconds(dateTime);
                    topicIndex = toTopicFlag(isPrimary);
                    answersMap = new HashMap<String, Long>();
                    answersMap.put(acceptedId, answeredCorrectly > 0 ? 1L : -1L);
                    logs.add(new QuestionLogGroup(dateOnly, topicIndex, answersMap));

                    // Restarts the run from this row's time, so the next row must be dateTime + 1
                    // to join the group.
                    date = dateTime;
                }
            }

            cursor.close();
        }
        return logs;
    }

    /**
     * Maps each mock_test_results row to a MockTestResult and turns is_primary into the 0/1 topic
     * flag. orderBy is passed to SQLite unchanged; with null, SQLite chooses the order.
     */
    public static List<MockTestResult> loadMockTestResults(SQLiteDatabase db, String orderBy) {
        List<MockTestResult> mockTestResults = new ArrayList<>();
        String[] projection = new String[]{"_id", "date", "time_spent", "percent_correct", "is_primary"};
        Cursor cursor = db.query("mock_test_results", projection, null, null, null, null, orderBy, null);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                long serverId = cursor.getLong(cursor.getColumnIndex("_id"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                int timeSpent = cursor.getInt(cursor.getColumnIndex("time_spent"));
                int percentCorrect = cursor.getInt(cursor.getColumnIndex("percent_correct"));
                int topicIndex = toTopicFlag(cursor.getInt(cursor.getColumnIndex("is_primary")) > 0);
                mockTestResults.add(new MockTestResult(serverId, date, timeSpent, percentCorrect, topicIndex));
            } while (cursor.moveToNext());

            cursor.close();
        }

        return mockTestResults;
    }

    /**
     * Returns the results in ascending _id order.
     */
    public static List<MockTestResult> loadMockTestResultsAscending(SQLiteDatabase database) {
        return loadMockTestResults(database, "_id ASC");
    }

    /**
     * No ORDER BY is given, so the dates come back in whatever order SQLite scans test_logs.
     */
    public static List<Long> loadTestLogDates(SQLiteDatabase database) {
        List<Long> dates = new ArrayList<>();
        Cursor cursor = database.query("test_logs", new String[]{"date"}, null, null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                dates.add(cursor.getLong(cursor.getColumnIndex("date")));
            } while (cursor.moveToNext());

            cursor.close();
        }
        return dates;
    }

    public List<Long> loadTestLogDatesInstance() {
        return loadTestLogDates(database);
    }

    /**
     * Checks for primary_categories only.
     */
    public static boolean hasCategoryTable(SQLiteDatabase database) {
        return hasTable(database, "primary_categories");
    }

    /**
     * Looks in sqlite_master for a table with exactly this name; any matching row means the table
     * exists. tableName is placed between single quotes in the SQL text, so callers pass plain
     * table names.
     */
    public static boolean hasTable(SQLiteDatabase database, String tableName) {
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + tableName + "'";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the count from the column literally named "Count(*)". Returns 0 for an empty table,
     * and -1 only when no cursor row comes back.
     */
    public static int countRows(SQLiteDatabase database, String tableName) {
        int count = -1;
        Cursor cursor = database.query(tableName, new String[]{"Count(*)"}, null, null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
        }
        return count;
    }

    /**
     * Counts every row in primary_categories, whether locked or not.
     */
    public static int countPrimaryCategories(SQLiteDatabase database, boolean primaryTopics) {
        return countRows(database, "primary_categories");
    }

    /**
     * Counts flagged questions that also pass the lock and topic filters added by
     * countFlaggedQuestionsWhere.
     */
    public int countFlaggedQuestions() {
        return countFlaggedQuestionsWhere("is_flagged>0", null);
    }

    /**
     * Joins questions to the category table on the topic index, so each question sees its
     * category's is_locked. The caller's selection is then ANDed with is_locked=0 and the topic
     * filter. For example, "is_flagged>0" becomes "((is_flagged>0) AND (is_locked=0)) AND
     * (primary_topic_index>=0)". Returns 0 when no row comes back.
     */
    public int countFlaggedQuestionsWhere(String selection, String[] selectionArgs) {
        String[] projection = new String[]{"Count(*)"};
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("questions JOIN " + categoriesTable + " ON " + questionTopicColumn + "=" + categoryTopicColumn);
        selection = combineSelections(selection, "is_locked=0");
        selection = combineSelections(selection, unlockedFilter);
        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, null, null);
        int count = 0;
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
        }
        return count;
    }

    /**
     * Unflags every question, gives all of them the same current time and clears their upload
     * markers. It then stores that time as flags_last_reset_time with a synchronous commit and
     * returns it. resetFlagsBefore compares against this stored time.
     */
    public long resetFlags(SharedPreferences prefs) {
        ContentValues values = new ContentValues();
        values.put("is_flagged", 0);
        long now = AppHelpers.nowSince2001Seconds();
        values.put("flagged_time", now);
        values.put("flagged_need_upload", 0);
        database.update("questions", values, null, null);
        prefs.edit().putLong("flags_last_reset_time", now).commit();
        return now;
    }

    /**
     * Unlike resetFlags, this sets flagged_time to 0 and leaves flags_last_reset_time unchanged.
     */
    public void clearFlags() {
        ContentValues values = new ContentValues();
        values.put("is_flagged", 0);
        values.put("flagged_time", 0);
        values.put("flagged_need_upload", 0);
        database.update("questions", values, null, null);
    }

    /**
     * The final selection is the topic filter ANDed with itself, so this counts questions with a
     * non-negative primary topic index. Category locks are not consulted.
     */
    public int countUnlockedPrimaryQuestions() {
        return countUnlockedQuestions(unlockedFilter, null);
    }

    /**
     * Queries questions directly, with no category join, so locks play no part. Returns 0 when no
     * row comes back.
     */
    private int countUnlockedQuestions(String selection, String[] selectionArgs) {
        String[] projection = new String[]{"Count(*)"};
        selection = combineSelections(selection, unlockedFilter);
        Cursor cursor = database.query("questions", projection, selection, selectionArgs, null, null, null, null);
        int count = 0;
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
        }
        return count;
    }

    /**
     * Delegates to the static counter on this instance's handle.
     */
    public int countUnlockedPrimaryCategoriesInstance() {
        return countUnlockedPrimaryCategories(database, primaryTopics);
    }

    public static int countUnlockedPrimaryCategories(SQLiteDatabase database, boolean primaryTopics) {
        return countUnlockedRows(database, "primary_categories");
    }

    /**
     * Works like countRows but only counts rows with is_locked=0. Returns -1 only when no cursor
     * row comes back.
     */
    public static int countUnlockedRows(SQLiteDatabase database, String tableName) {
        int count = -1;
        Cursor cursor = database.query(tableName, new String[]{"Count(*)"}, "is_locked=0", null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
        }
        return count;
    }

    /**
     * A null where clause makes delete remove every row of questions_logs_v2.
     */
    public void clearQuestionLogs() {
        deleteQuestionLogs(null);
    }

    public void deleteQuestionLogs(String where) {
        database.delete("questions_logs_v2", where, null);
    }

    /**
     * Removes rows strictly older than date. The number is concatenated into the clause, so 5000
     * gives "date<5000".
     */
    public void deleteQuestionLogsBefore(long date) {
        deleteQuestionLogs("date<" + date);
    }

    /**
     * A null clause empties test_logs completely.
     */
    public void clearTestLogs() {
        deleteTestLogs(null);
    }

    public void deleteTestLogs(String where) {
        database.delete("test_logs", where, null);
    }

    /**
     * Removes test logs whose date is strictly below the given value.
     */
    public void deleteTestLogsBefore(long date) {
        deleteTestLogs("date<" + date);
    }

    public int countPrimaryCategoriesInstance() {
        return countPrimaryCategories(database, primaryTopics);
    }

    /**
     * Sets is_locked=1 on every primary_categories row.
     */
    public void lockAllCategories(boolean primaryTopics) {
        ContentValues values = new ContentValues();
        values.put("is_locked", 1);
        database.update("primary_categories", values, null, null);
    }

    /**
     * Clears is_locked on every primary_categories row of the given handle.
     */
    public static void unlockAllCategories(SQLiteDatabase database, boolean primaryTopics) {
        ContentValues values = new ContentValues();
        values.put("is_locked", 0);
        database.update("primary_categories", values, null, null);
    }

    public void unlockAllCategoriesInstance(boolean primaryTopics) {
        unlockAllCategories(database, primaryTopics);
    }

    // Unlocks the first locked category.
    public boolean unlockRandomCategory(boolean primaryTopics) {
        // Categories come back in _id order, so the locked category with the lowest _id is chosen.
        // Building the stats also runs one pass-rate query per category.
        List<CategoryStats> categoryStats = loadCategoryStats(primaryTopics);

        for (CategoryStats stats : categoryStats) {
            if (stats.isLocked()) {
                long topicId = stats.getTopicIndex();
                ContentValues values = new ContentValues();
                values.put("is_locked", 0);
                // Returns true only if exactly one row has that topic_index. If no category is
                // locked, the loop finishes and false is returned.
                int numRowsUpdated = database.update("primary_categories", values, "topic_index=?", new String[]{String.valueOf(topicId)});
                return (numRowsUpdated == 1);
            }
        }

        return false;
    }

    /**
     * Sets last_correct_attempts to 0 for every question. With newGame, it also wipes all
     * case-study scores, which saveScore keeps in prefs_case_studies instead of the table; apply
     * writes that change asynchronously.
     */
    public void resetAttemptCounts(boolean newGame) {
        ContentValues values = new ContentValues();
        values.put("last_correct_attempts", 0);
        database.update("questions", values, null, null);
        if (newGame) {
            context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    // Replays the question log in order to recompute each question's score.
    public void rebuildScoresFromLogs() {
        // Sorting by accepted_id and then date lets a single pass fold each question's answers
        // through AnswerScore.nextScore, starting from 0 at every new id. For example, a question
        // answered wrong and then right scores nextScore(nextScore(0,false),true).
        HashMap<String, Integer> scores = new HashMap<>();
        String[] columns = new String[]{"_id", "accepted_id", "answered_correctly", "date"};
        Cursor cursor = database.query("questions_logs_v2", columns, null, null, null, null, "accepted_id ASC, date ASC", null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            int score = AnswerScore.nextScore(0, cursor.getInt(cursor.getColumnIndex("answered_correctly")) > 0);
            scores.put(acceptedId, score);
            // When the id changes, the finished score is stored under the old id and the fold
            // restarts from 0 for the new id.
            while (cursor.moveToNext()) {
                String nextAcceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                int answeredCorrectly = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                if (TextUtils.equals(nextAcceptedId, acceptedId)) {
                    score = AnswerScore.nextScore(score, answeredCorrectly > 0);
                    continue;
                }
                scores.put(acceptedId, score);
                score = AnswerScore.nextScore(0, answeredCorrectly > 0);
                acceptedId = nextAcceptedId;
            }
            // Stores the last id's score, because the loop ends without seeing another id change.
            scores.put(acceptedId, score);
            cursor.close();
            // Each score goes through saveScore, so case-study ids are written to preferences and
            // all other ids to questions.last_correct_attempts. Questions with no log rows keep
            // their current values, and an empty log writes nothing.
            for (Map.Entry<String, Integer> entry : scores.entrySet()) {
                saveScore(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * where and orderBy are passed to SQLite unchanged. result is read back as a float. The cursor
     * is closed whether or not it returned rows.
     */
    public List<TestLog> loadTestLogs(String where, String orderBy) {
        List<TestLog> testLogs = new ArrayList<>();
        String[] projection = new String[]{"_id", "date", "duration", "is_mock", "result", "vehicle_index"};
        Cursor cursor = database.query("test_logs", projection, where, null, null, null, orderBy, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                int mockFlag = cursor.getInt(cursor.getColumnIndex("is_mock"));
                float result = cursor.getFloat(cursor.getColumnIndex("result"));
                int vehicleIndex = cursor.getInt(cursor.getColumnIndex("vehicle_index"));
                testLogs.add(new TestLog(id, date, duration, mockFlag > 0, result, vehicleIndex));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return testLogs;
    }

    /**
     * Returns mock tests stamped with this instance's vehicleIndex (0 here), newest first.
     */
    public List<TestLog> loadMockTestLogs() {
        return loadTestLogs("(is_mock>0) AND (vehicle_index=" + vehicleIndex + ")", "date DESC");
    }

    /**
     * Returns the logs still marked for upload, in no particular order.
     */
    public List<TestLog> loadTestLogsNeedUpload() {
        return loadTestLogs("(test_need_upload>0)", null);
    }

    /**
     * Performs the same table check as hasPrimaryCategoriesTable.
     */
    public boolean hasPrimaryCategories() {
        return hasCategoryTable(database);
    }

    public boolean hasSecondaryCategories() {
        return hasTable(database, "secondary_categories");
    }

    public static boolean hasPrimaryCategoriesTable(SQLiteDatabase database) {
        return hasTable(database, "primary_categories");
    }

    public static boolean hasTestLogsTable(SQLiteDatabase database) {
        return hasTable(database, "test_logs");
    }

    /**
     * Builds one CategoryStats per primary_categories row in _id order, keyed by topic index in a
     * LinkedHashMap so that order is kept. It then fills in question counts from a grouped count
     * over questions. Categories the second query does not return keep the count given at
     * construction.
     */
    public List<CategoryStats> loadCategoryStats(boolean primaryTopics) {
        LinkedHashMap<Long, CategoryStats> statsLookup = new LinkedHashMap<>();

        String[] projection = new String[]{"_id", "topic_index", "name", "image", "is_locked"};
        Cursor cursor = database.query("primary_categories", projection, null, null, null, null, "_id ASC", null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                long topicIndex = cursor.getLong(cursor.getColumnIndex("topic_index"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String primaryImage = cursor.getString(cursor.getColumnIndex("image"));
                int isLockedFlag = cursor.getInt(cursor.getColumnIndex("is_locked"));
                // Runs one extra query per category. The rounded rate is -1 when that query
                // returns no row.
                float passPercentage = getTopicPassRate(topicIndex);
                CategoryStats stats = new CategoryStats(id, topicIndex, name, primaryImage, isLockedFlag > 0, Math.round(passPercentage), 0);
                statsLookup.put(topicIndex, stats);
            } while (cursor.moveToNext());

            cursor.close();
        }
        String topicIndexColumn;
        // Picks the question column to group by. Categories themselves are always read from
        // primary_categories.
        if (primaryTopics) {
            topicIndexColumn = "primary_topic_index";
        } else {
            topicIndexColumn = "secondary_topic_index";
        }
        String countName = "COUNT(" + topicIndexColumn + ")";
        projection = new String[]{topicIndexColumn, countName};
        String selection = topicIndexColumn + ">=0";
        // GROUP BY on the topic column yields one row per topic with its question count. The >=0
        // selection leaves out negative indices.
        cursor = database.query("questions", projection, selection, null, topicIndexColumn, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                long topicIndex = cursor.getLong(cursor.getColumnIndex(topicIndexColumn));
                int questionCount = cursor.getInt(cursor.getColumnIndex(countName));
                // Every grouped topic index must have a category row loaded above, because the
                // lookup result is used directly.
                CategoryStats categoryStats = statsLookup.get(topicIndex);
                categoryStats.setQuestionCount(questionCount);
            } while (cursor.moveToNext());

            cursor.close();
        }

        // Copies the stats out in insertion order, which is category _id order.
        List<CategoryStats> stats = new ArrayList<>(statsLookup.size());
        for (Map.Entry<Long, CategoryStats> entry : statsLookup.entrySet()) {
            stats.add(entry.getValue());
        }

        return stats;
    }

    /**
     * Reads from categoriesTable. If a topic_index appears twice, the later row's name replaces
     * the earlier one.
     */
    public HashMap<Long, String> loadTopicNames() {
        HashMap<Long, String> names = new HashMap<>();
        Cursor cursor = database.query(categoriesTable, new String[]{"topic_index", "name"}, null, null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                long topicIndex = cursor.getLong(cursor.getColumnIndex("topic_index"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                names.put(topicIndex, name);
            } while (cursor.moveToNext());

            cursor.close();
        }
        return names;
    }

    /**
     * Returns the topic indices of categories with is_locked=0, in table scan order.
     */
    public List<Long> loadUnlockedTopicIndices() {
        List<Long> names = new ArrayList<Long>();
        Cursor cursor = database.query(categoriesTable, new String[]{"topic_index"}, "is_locked=0", null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                names.add(cursor.getLong(cursor.getColumnIndex("topic_index")));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return names;
    }

    /**
     * Computes in SQL the percentage of the topic's questions with last_correct_attempts>0, as
     * 100.0*matching/total; the 100.0 forces real rather than integer division. For example, 3 of
     * 12 gives 25.0. Returns -1 only when no row comes back.
     */
    public float getTopicPassRate(long topicIndex) {
        String query = "SELECT 100.0*(SELECT Count(*) FROM questions WHERE (" + topicIndexColumn + "=" + topicIndex + ") AND (last_correct_attempts>0))/(SELECT Count(*) FROM questions WHERE " + topicIndexColumn + "=" + topicIndex + ")";
        Cursor cursor = database.rawQuery(query, null);
        float percent = -1.0f;
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            percent = cursor.getFloat(0);
            cursor.close();
        }
        return percent;
    }

    // A topic index of -1 stands for the flagged questions.
    public List<QuestionWithAnswers> loadRandomQuestions(long[] topicIndices, int questionsType, int maxCount) {
        // A null or empty array is rejected with a RuntimeException before any SQL is built.
        if ((topicIndices == null) || (topicIndices.length <= 0)) {
            throw new RuntimeException("retrieveQuestionsForSeveralCategories(): no selectedGroupHeaders");
        }
        boolean hasFlagged = false;
        StringBuilder selBuilder = null;
        // Builds "((column IN (a,b," from every index other than -1 and swaps the trailing comma
        // for ")" afterwards. For example, {3,-1,5} gives "((primary_topic_index IN (3,5))" plus "
        // OR (is_flagged>0 )", and the final ")" closes the group.
        for (int i = 0; i < topicIndices.length; ++i) {
            long topicIndex = topicIndices[i];
            if (topicIndex == -1) {
                hasFlagged = true;
            } else if (selBuilder == null) {
                selBuilder = new StringBuilder();
                selBuilder.append('(');
                selBuilder.append('(');
                selBuilder.append(topicIndexColumn);
                selBuilder.append(" IN (");
                selBuilder.append(topicIndices[i]);
                selBuilder.append(',');
            } else {
                selBuilder.append(topicIndex);
                selBuilder.append(',');
            }
        }
        if (selBuilder != null) {
            selBuilder.replace(selBuilder.length() - 1, selBuilder.length(), ")");
            selBuilder.append(')');
        }

        if (hasFlagged) {
            if (selBuilder != null) {
                selBuilder.append(" OR (");
                selBuilder.append("is_flagged");
                selBuilder.append(">0 )");
            } else {
                selBuilder = new StringBuilder();
                selBuilder.append('(');
                selBuilder.append('(');
                selBuilder.append("is_flagged");
                selBuilder.append(">0 )");
            }
        }
        // Closes the outer group, so the OR stays inside it when the attempt filter below is ANDed
        // on.
        selBuilder.append(')');
        // questionsType 1 keeps questions with last_correct_attempts=0, type 2 keeps those below
        // 0, and any other value adds no filter.
        switch (questionsType) {
            default:
                break;
            case 1:
                selBuilder.append(" AND (");
                selBuilder.append("last_correct_attempts");
                selBuilder.append("=0 )");
                break;
            case 2:
                selBuilder.append(" AND (");
                selBuilder.append("last_correct_attempts");
                selBuilder.append("<0 )");
                break;
        }
        String selection = selBuilder.toString();
        // SQLite picks up to maxCount rows at random; a zero or negative maxCount means no LIMIT.
        // loadQuestionsWithAnswers adds the topic filter but does not join categories, so locks
        // are not checked here.
        List<QuestionWithAnswers> questions = loadQuestionsWithAnswers(selection, null, "RANDOM()", maxCount > 0 ? String.valueOf(maxCount) : null);

        // The returned list is shuffled once more in Java, using a seed taken from
        // System.nanoTime.
        long seed = System.nanoTime();
        Collections.shuffle(questions, new Random(seed));
        return questions;
    }

    /**
     * Draws random questions from unlocked categories only, through loadQuestionsWhere's join.
     * maxCount goes straight into LIMIT.
     */
    public List<QuestionWithAnswers> loadRandomQuestionsLimit(int maxCount) {
        List<QuestionWithAnswers> questions = loadQuestionsWhere(null, null, null, "RANDOM()", String.valueOf(maxCount));

        long seed = System.nanoTime();
        Collections.shuffle(questions, new Random(seed));
        return questions;
    }

    /**
     * Matches text at the start of a question or right after a space in it, or any question whose
     * answers match in the same way. For example, "brake" matches "Use the brake" but not
     * "handbrake". The text is bound as arguments, yet any % or _ in it still act as LIKE
     * wildcards.
     */
    public List<QuestionWithAnswers> searchQuestions(String searchedText) {
        String selection = "((question LIKE ? OR question LIKE ?) OR (accepted_id IN (SELECT accepted_id FROM answers WHERE answer LIKE ? OR answer LIKE ?)))";
        String[] selectionArgs = new String[]{
                searchedText + '%',
                "% " + searchedText + '%',
                searchedText + '%',
                "% " + searchedText + '%'
        };
        return loadQuestionsWhere(selection, selectionArgs, null, null, null);
    }

    /**
     * Applies a reset time only if it is later than the stored one, so older or repeated times are
     * ignored. Questions flagged before that time are unflagged and given flagged_time = time,
     * while newer flags stay. For example, with 100 stored and time 150, a flag set at 120 is
     * cleared but one set at 160 is kept.
     */
    public void resetFlagsBefore(SharedPreferences preferences, long time) {
        long lastResetTime = preferences.getLong("flags_last_reset_time", 0);
        if (time > lastResetTime) {
            ContentValues values = new ContentValues();
            values.put("is_flagged", 0);
            values.put("flagged_time", time);
            values.put("flagged_need_upload", 0);
            String where = "flagged_time<" + time;
            database.update("questions", values, where, null);
            preferences.edit().putLong("flags_last_reset_time", time).commit();
        }
    }

    /**
     * Joins logs to questions so that only questions with a non-negative index in the active topic
     * column are included, sorted by accepted id and then date. Each run of rows with the same id
     * becomes one inner list, so the result holds one group per question in id order.
     */
    public List<List<QuestionLog>> loadQuestionLogGroups() {
        String groupAcceptedId = null;
        List<List<QuestionLog>> questionLogGroups = new ArrayList<List<QuestionLog>>();
        List<QuestionLog> questionLogs = null;

        StringBuilder queryBuilder = new StringBuilder();
        // _id and accepted_id are qualified with the table name because both tables have those
        // columns.
        queryBuilder.append("SELECT questions_logs_v2._id," + "questions_logs_v2.accepted_id" + "," + "answered_correctly" + "," + "date");
        queryBuilder.append(" FROM questions_logs_v2 JOIN questions");
        queryBuilder.append(" ON " + "questions_logs_v2.accepted_id" + "=" + "questions" + "." + "accepted_id");
        if (primaryTopics) {
            queryBuilder.append(" WHERE questions.primary_topic_index>=0");
        } else {
            queryBuilder.append(" WHERE questions.secondary_topic_index>=0");
        }
        queryBuilder.append(" ORDER BY " + "questions_logs_v2.accepted_id" + " ASC, " + "date" + " ASC");
        String query = queryBuilder.toString();
        Cursor cursor = database.rawQuery(query, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            questionLogs = new ArrayList<QuestionLog>();
            questionLogGroups.add(questionLogs);
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            groupAcceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            int correct = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            questionLogs.add(new QuestionLog(id, groupAcceptedId, correct, date));
            while (cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                correct = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                date = cursor.getLong(cursor.getColumnIndex("date"));
                // A new accepted id closes the current group and opens the next one.
                if (!groupAcceptedId.equals(acceptedId)) {
                    questionLogs = new ArrayList<QuestionLog>();
                    questionLogGroups.add(questionLogs);
                    groupAcceptedId = acceptedId;
                }
                questionLogs.add(new QuestionLog(id, acceptedId, correct, date));
            }
            cursor.close();
        }

        return questionLogGroups;
    }

    /**
     * A DISTINCT query on questions, with the topic filter ANDed on and no category join, builds
     * the question objects in orderBy order together with a quoted accepted_id IN list. One
     * answers query sorted by accepted_id and _id then appends each answer to its question. The
     * returned list keeps the order of the question query.
     */
    public List<QuestionWithAnswers> loadQuestionsWithAnswers(String where, String[] selectionArgs, String orderBy, String limit) {
        List<QuestionWithAnswers> questionsList = new ArrayList<>();
        HashMap<String, QuestionWithAnswers> questionsMap = new HashMap<>();
        // The topic column is projected under its own name so that getColumnIndex can read it
        // back.
        String[] questionColumns = new String[]{"_id", "accepted_id", "image_name", "question", "explanation", topicIndexColumn, "is_flagged", "last_correct_attempts"};
        where = combineSelections(where, unlockedFilter);
        // distinct=true drops identical rows. limit is a LIMIT string such as "20", or null for no
        // limit.
        Cursor questionCursor = database.query(true, "questions", questionColumns, where, selectionArgs, null, null, orderBy, limit);
        StringBuilder inIdList = new StringBuilder();
        if ((questionCursor != null) && (questionCursor.getCount() > 0)) {
            questionCursor.moveToFirst();
            inIdList.append("accepted_id");
            inIdList.append(" IN (");
            do {
                long questionId = questionCursor.getLong(questionCursor.getColumnIndex("_id"));
                String acceptedId = questionCursor.getString(questionCursor.getColumnIndex("accepted_id"));
                String image = questionCursor.getString(questionCursor.getColumnIndex("image_name"));
                String question = questionCursor.getString(questionCursor.getColumnIndex("question"));
                String explanation = questionCursor.getString(questionCursor.getColumnIndex("explanation"));
                long topicIndex = questionCursor.getInt(questionCursor.getColumnIndex(topicIndexColumn));
                int isFlagged = questionCursor.getInt(questionCursor.getColumnIndex("is_flagged"));
                int lastCorrectAttempts = questionCursor.getInt(questionCursor.getColumnIndex("last_correct_attempts"));
                QuestionWithAnswers questionWithAnswers = new QuestionWithAnswers(questionId, acceptedId, image, question, explanation, new ArrayList<>(), topicIndex, isFlagged > 0, lastCorrectAttempts);
                questionsList.add(questionWithAnswers);
                questionsMap.put(acceptedId, questionWithAnswers);
                // Each id is wrapped in single quotes and followed by a comma; for example, A1 and
                // B2 give "accepted_id IN ('A1','B2',". The last comma is replaced by ")" below.
                // Ids are expected to contain no single quote.
                inIdList.append('\'');
                inIdList.append(acceptedId);
                inIdList.append('\'').append(',');
            } while (questionCursor.moveToNext());

            inIdList.replace(inIdList.length() - 1, inIdList.length(), ")");

            questionCursor.close();
        }

        // With no matching questions, an empty list is returned before the answers query, which
        // would otherwise run with an empty clause.
        if (questionsMap.size() == 0) {
            return new ArrayList<>();
        }

        String[] answerColumns = new String[]{"_id", "image_name", "answer", "accepted_id", "is_correct"};
        String answerWhere = inIdList.toString();
        Cursor answerCursor = database.query("answers", answerColumns, answerWhere, null, null, null, "accepted_id, _id ASC", null);
        if ((answerCursor != null) && (answerCursor.getCount() > 0)) {
            answerCursor.moveToFirst();
            String lastAcceptedId = answerCursor.getString(answerCursor.getColumnIndex("accepted_id"));
            long firstAnswerId = answerCursor.getLong(answerCursor.getColumnIndex("_id"));
            String image = answerCursor.getString(answerCursor.getColumnIndex("image_name"));
            // Answers are attached through the map by accepted id, so the question list can be in
            // any order, including random.
            QuestionWithAnswers currentQuestion = questionsMap.get(lastAcceptedId);
            List<AnswerItem> answerItems = currentQuestion.getAnswers();
            String answer = answerCursor.getString(answerCursor.getColumnIndex("answer"));
            String acceptedId = answerCursor.getString(answerCursor.getColumnIndex("accepted_id"));
            boolean correct = answerCursor.getInt(answerCursor.getColumnIndex("is_correct")) > 0;
            answerItems.add(new AnswerItem(firstAnswerId, image, answer, acceptedId, correct));

            while (answerCursor.moveToNext()) {
                String answerAcceptedId = answerCursor.getString(answerCursor.getColumnIndex("accepted_id"));
                long answerId = answerCursor.getLong(answerCursor.getColumnIndex("_id"));
                String answerImage = answerCursor.getString(answerCursor.getColumnIndex("image_name"));
                String answerText = answerCursor.getString(answerCursor.getColumnIndex("answer"));
                int answerCorrect = answerCursor.getInt(answerCursor.getColumnIndex("is_correct"));

                // Answers arrive grouped by accepted_id, so the target list only changes when the
                // id changes.
                if (!lastAcceptedId.equals(answerAcceptedId)) {
                    answerItems = questionsMap.get(answerAcceptedId).getAnswers();
                    lastAcceptedId = answerAcceptedId;
                }
                answerItems.add(new AnswerItem(answerId, answerImage, answerText, lastAcceptedId, answerCorrect > 0));
            }

            answerCursor.close();
        }

        return questionsList;
    }

    /**
     * Uses the same two-pass load as loadQuestionsWithAnswers, but joins questions to the category
     * table. Rows from locked categories are dropped along with negative topic indices. category
     * is passed as the GROUP BY argument, and order and limitCount become ORDER BY and LIMIT.
     */
    public List<QuestionWithAnswers> loadQuestionsWhere(String where, String[] args, String category, String order, String limitCount) {
        List<QuestionWithAnswers> questionsList = new ArrayList<>();
        HashMap<String, QuestionWithAnswers> groupedQuestionsMap = new HashMap<>();
        // questions._id is qualified because the joined category table also has an _id column.
        String[] projection = new String[]{"questions._id", "accepted_id", "image_name", "question", "explanation", questionTopicColumn, "is_flagged", "last_correct_attempts"};
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("questions JOIN " + categoriesTable + " ON " + questionTopicColumn + "=" + categoryTopicColumn);
        where = combineSelections(where, "is_locked=0");
        where = combineSelections(where, unlockedFilter);
        Cursor questionCursor = builder.query(database, projection, where, args, category, null, order, limitCount);
        StringBuilder inClause = new StringBuilder();
        if ((questionCursor != null) && (questionCursor.getCount() > 0)) {
            questionCursor.moveToFirst();
            inClause.append("accepted_id");
            inClause.append(" IN (");
            do {
                long id = questionCursor.getLong(questionCursor.getColumnIndex("_id"));
                String acceptedId = questionCursor.getString(questionCursor.getColumnIndex("accepted_id"));
                String imageName = questionCursor.getString(questionCursor.getColumnIndex("image_name"));
                String questionText = questionCursor.getString(questionCursor.getColumnIndex("question"));
                String explanation = questionCursor.getString(questionCursor.getColumnIndex("explanation"));
                long topicIndex = questionCursor.getInt(questionCursor.getColumnIndex(topicIndexColumn));
                int isFlagged = questionCursor.getInt(questionCursor.getColumnIndex("is_flagged"));
                int lastCorrectAttempts = questionCursor.getInt(questionCursor.getColumnIndex("last_correct_attempts"));
                QuestionWithAnswers question = new QuestionWithAnswers(id, acceptedId, imageName, questionText, explanation, new ArrayList<>(), topicIndex, isFlagged > 0, lastCorrectAttempts);
                questionsList.add(question);
                groupedQuestionsMap.put(acceptedId, question);
                inClause.append('\'');
                inClause.append(acceptedId);
                inClause.append('\'');
                inClause.append(',');
            } while (questionCursor.moveToNext());
            // Turns the trailing comma into the closing parenthesis of the IN list.
            inClause.replace(inClause.length() - 1, inClause.length(), ")");
            questionCursor.close();
        }

        if (groupedQuestionsMap.size() == 0) {
            return new ArrayList<>();
        }

        String[] answerProjection = new String[]{"_id", "image_name", "answer", "accepted_id", "is_correct"};
        String answerSelection = inClause.toString();
        // Sorting by accepted_id and then _id keeps each question's answers together and in _id
        // order.
        Cursor answerCursor = database.query("answers", answerProjection, answerSelection, null, null, null, "accepted_id, _id ASC", null);
        if ((answerCursor != null) && (answerCursor.getCount() > 0)) {
            answerCursor.moveToFirst();

            String currentAcceptedId = answerCursor.getString(answerCursor.getColumnIndex("accepted_id"));
            long id = answerCursor.getLong(answerCursor.getColumnIndex("_id"));
            String imageName = answerCursor.getString(answerCursor.getColumnIndex("image_name"));

            QuestionWithAnswers currentQuestion = groupedQuestionsMap.get(currentAcceptedId);
            List<AnswerItem> currentAnswers = currentQuestion.getAnswers();

            String answerText = answerCursor.getString(answerCursor.getColumnIndex("answer"));
            String acceptedId = answerCursor.getString(answerCursor.getColumnIndex("accepted_id"));
            boolean isCorrect = answerCursor.getInt(answerCursor.getColumnIndex("is_correct")) > 0;

            currentAnswers.add(new AnswerItem(id, imageName, answerText, acceptedId, isCorrect));

            while (answerCursor.moveToNext()) {
                String nextAcceptedId = answerCursor.getString(answerCursor.getColumnIndex("accepted_id"));
                id = answerCursor.getLong(answerCursor.getColumnIndex("_id"));
                imageName = answerCursor.getString(answerCursor.getColumnIndex("image_name"));
                answerText = answerCursor.getString(answerCursor.getColumnIndex("answer"));
                int isCorrectFlag = answerCursor.getInt(answerCursor.getColumnIndex("is_correct"));

                // The answer list switches to the next question only when the accepted id changes.
                if (!currentAcceptedId.equals(nextAcceptedId)) {
                    currentAnswers = groupedQuestionsMap.get(nextAcceptedId).getAnswers();
                    currentAcceptedId = nextAcceptedId;
                }

                currentAnswers.add(new AnswerItem(id, imageName, answerText, currentAcceptedId, isCorrectFlag > 0));
            }

            answerCursor.close();
        }

        return questionsList;
    }

    /**
     * Returns the flag states still marked for upload, keyed by accepted id.
     */
    public HashMap<String, FlaggedQuestion> loadFlaggedQuestionsNeedUpload() {
        return loadFlaggedQuestions("(flagged_need_upload>0)");
    }

    /**
     * Returns the owned items still marked for upload, in table scan order.
     */
    public List<OwnedItem> loadOwnedItemsNeedUpload() {
        return loadOwnedItems("owned_item_need_upload>0", null);
    }

    /**
     * selection and orderBy are passed to SQLite unchanged. Returns an empty list when nothing
     * matches.
     */
    public List<OwnedItem> loadOwnedItems(String selection, String orderBy) {
        List<OwnedItem> items = new ArrayList<>();
        String[] columns = new String[]{"_id", "name", "unique_id", "user_id"};
        Cursor cursor = database.query("owned_items", columns, selection, null, null, null, orderBy, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String uid = cursor.getString(cursor.getColumnIndex("unique_id"));
                String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                items.add(new OwnedItem(id, name, uid, userId));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return items;
    }

    /**
     * Returns questions from unlocked categories whose last_correct_attempts is 0, in random order
     * and with no limit.
     */
    public List<QuestionWithAnswers> loadRandomUnansweredQuestions() {
        return loadQuestionsWhere("last_correct_attempts=0", null, null, "RANDOM()", null);
    }

    /**
     * Returns every nonzero attempt count, lowest value first, with ties shuffled by RANDOM().
     */
    public List<QuestionWithAnswers> loadIncorrectQuestions() {
        return loadQuestionsWhere("last_correct_attempts <> 0", null, null, "last_correct_attempts ASC, RANDOM()", null);
    }

    /**
     * Computes the percentage of questions in unlocked categories whose last_correct_attempts
     * equals attemptCount; for example, 30 of 120 gives 25.0. If the denominator is zero, SQLite
     * returns NULL for the division.
     */
    public float getPercentCorrectAtAttempts(int attemptCount) {
        String query = "SELECT 100.0*(SELECT Count(*) FROM questions JOIN " + categoriesTable + " ON " + questionTopicColumn + "=" + categoryTopicColumn + " WHERE last_correct_attempts=" + attemptCount + " AND is_locked=0)/(SELECT Count(*) FROM questions JOIN " + categoriesTable + " ON " + questionTopicColumn + "=" + categoryTopicColumn + " WHERE is_locked=0)";
        Cursor cursor = database.rawQuery(query, null);
        float percent = -1f;
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            percent = cursor.getFloat(0);
            cursor.close();
        }
        return percent;
    }

    /**
     * Writes the score by row _id, whereas the String overload below matches by accepted_id.
     */
    public void setAttemptCount(long id, int value) {
        ContentValues values = new ContentValues();
        values.put("last_correct_attempts", value);
        database.update("questions", values,  "_id=?", new String[] {String.valueOf(id)});
    }

    // Case study scores are kept in preferences, other scores in the questions table.
    public void saveScore(String acceptedId, int value) {
        // Ids are routed by their CaseStudy suffix, and the preference key is the accepted id
        // itself.
        if (acceptedId.endsWith("CaseStudy")) {
            if (preferences == null) {
                preferences = context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE);
            }
            // apply updates the in-memory preferences at once but writes the file in the
            // background.
            preferences.edit().putInt(acceptedId, value).apply();
        } else {
            setAttemptCount(acceptedId, value);
        }
    }

    /**
     * Updates every question row that shares this accepted_id.
     */
    public void setAttemptCount(String acceptedId, int value) {
        ContentValues values = new ContentValues();
        values.put("last_correct_attempts", value);
        database.update("questions", values,  "accepted_id=?", new String[] {acceptedId});
    }

    /**
     * Groups log rows that have exactly the same date value, reading them in date order. Rows
     * saved together by insertQuestionLogs share one date, so they land under one key. selection
     * is passed to SQLite unchanged.
     */
    public HashMap<Long, List<QuestionLog>> loadQuestionLogsByDate(String selection) {
        HashMap<Long, List<QuestionLog> > questionLogsByDate = new HashMap<>();

        String[] columns = new String[]{"_id", "accepted_id", "answered_correctly", "date"};
        Cursor cursor = database.query("questions_logs_v2", columns, selection, null, null, null, "date ASC", null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            List<QuestionLog> currentLogsList = new ArrayList<QuestionLog>();
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String firstAcceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            int correct = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            long currentDate = cursor.getLong(cursor.getColumnIndex("date"));
            currentLogsList.add(new QuestionLog(id, firstAcceptedId, correct, currentDate));
            questionLogsByDate.put(currentDate, currentLogsList);
            while (cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                correct = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                // Because rows arrive sorted by date, a changed date is always a key not seen
                // before, so put never replaces an existing list.
                if (date != currentDate) {
                    currentLogsList = new ArrayList<QuestionLog>();
                    questionLogsByDate.put(date, currentLogsList);
                    currentDate = date;
                }
                currentLogsList.add(new QuestionLog(id, acceptedId, correct, date));
            }
            cursor.close();
        }

        return questionLogsByDate;
    }

    /**
     * Keyed by accepted id, so if two rows share an id, the later one scanned replaces the
     * earlier. where is passed to SQLite unchanged.
     */
    public HashMap<String, FlaggedQuestion> loadFlaggedQuestions(String where) {
        HashMap<String, FlaggedQuestion> flaggedQuestions = new HashMap<String, FlaggedQuestion>();

        String[] projection = new String[]{"_id", "accepted_id", "is_flagged", "flagged_time"};
        Cursor cursor = database.query("questions", projection, where, null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                int isFlagged = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                long flaggedTime = cursor.getInt(cursor.getColumnIndex("flagged_time"));
                flaggedQuestions.put(acceptedId, new FlaggedQuestion(id, acceptedId, isFlagged > 0, flaggedTime));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return flaggedQuestions;
    }

    /**
     * True when at least one owned_items row has exactly this name. The name is bound as an
     * argument, and the cursor is closed on both paths.
     */
    public boolean hasOwnedItem(String name) {
        String[] projection = new String[]{"_id"};
        String where = "name=?";
        Cursor cursor = database.query("owned_items", projection, where, new String[]{name}, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.close();
            return true;
        } else {
            if (cursor != null) cursor.close();
            return false;
        }
    }

    /**
     * The boolean values are put into ContentValues as Booleans and stored in SQLite as integers 1
     * or 0.
     */
    public void updateFlag(long id, boolean newFlagged, long dateTime, boolean needUpload) {
        ContentValues values = new ContentValues();
        values.put("is_flagged", newFlagged);
        values.put("flagged_time", dateTime);
        values.put("flagged_need_upload", needUpload);
        database.update("questions", values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Stamps the flag change with the current time from AppHelpers.nowSince2001Seconds, the same
     * clock that resetFlags uses.
     */
    public void setFlagged(long id, boolean flagged, boolean needUpload) {
        updateFlag(id, flagged, AppHelpers.nowSince2001Seconds(), needUpload);
    }

    /**
     * Changes only the upload marker of the test_logs row with this _id.
     */
    public void setTestLogNeedUpload(long id, boolean needUpload) {
        ContentValues values = new ContentValues();
        values.put("test_need_upload", needUpload ? 1 : 0);
        database.update("test_logs", values, "_id=?", new String[] {String.valueOf(id)});
    }

    /**
     * Works like insertTestLogForVehicle, but the caller supplies vehicleIndex instead of the
     * instance field.
     */
    public long insertTestLogWithVehicle(long date, long duration, boolean mock, double result, long vehicleIndex, boolean needUpload) {
        return insertTestLog(database, date, duration, mock, result, vehicleIndex, needUpload);
    }
}
