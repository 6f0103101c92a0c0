/*
 * Robolectric tests of the practice, statistics and case study screens, shown outside
 * MainActivity. Host is a bare activity implementing ToolbarHost that records the title; show adds
 * a fragment to its content and idles. answer clicks through a running test by reading the child
 * layout of the fragment's content view. Legacy graphics mode lets ShadowCanvas record drawn
 * circles and lets drawable shadows report their resource id. freshDatabase empties
 * TheoryDatabase's static instance field, and tests that rely on counts read them before acting or
 * reset attempts first.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.casestudy.AnswerRecord;
import app.casestudy.CaseStudyAdapter;
import app.casestudy.CaseStudyItem;
import app.casestudy.ItemViewHolder;
import app.theory.db.TheoryDatabase;
import casestudy.CaseStudyFragment;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.mocktest.CustomGraph;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import questions.AnswerItem;
import questions.QuestionWithAnswers;
import stats.StatsFragment;
import ui.ToolbarHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PracticeTest {

    /**
     * Only the title is kept, for asserts; getToolbar gives null and help button requests are
     * ignored.
     */
    public static class Host extends AppCompatActivity implements ToolbarHost {
        String title;
        public Toolbar getToolbar() { return null; }
        public void setToolbarTitle(String title, boolean backButtonMode) { this.title = title; }
        public void setHelpButtonVisible(boolean visible) { }
    }

    @Before
    public void freshDatabase() throws Exception {
        Field instance = TheoryDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static Host host() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Each call builds a new Host; commitNow attaches the fragment at once, and the idle runs what
     * its views posted.
     */
    private static Host show(Fragment fragment) {
        Host host = host();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /**
     * First child of the fragment's root, the container the practice screen fills with its views.
     */
    private static ViewGroup content(Fragment fragment) {
        return (ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    /** Answers count questions (or all), the right answer when rightOnes holds it, else the first. */
    private static void answer(Fragment fragment, Set<String> rightOnes, int count) {
        // A question counts as on screen while child 2 is a CheckBox, with answers from child 3
        // on. The default pick is child 3, the first answer, and the scan keeps the last answer
        // whose text is in rightOnes. The condition is checked again after each click, so the loop
        // stops after count answers or once the result screen replaces the question;
        // Integer.MAX_VALUE means answer to the end.
        ViewGroup content = content(fragment);
        for (int n = 0; n < count && content.getChildCount() > 2 && content.getChildAt(2) instanceof CheckBox; n++) {
            View pick = content.getChildAt(3);
            for (int i = 3; i < content.getChildCount(); i++) {
                if (rightOnes.contains(((TextView) content.getChildAt(i)).getText().toString())) {
                    pick = content.getChildAt(i);
                }
            }
            pick.performClick();
        }
    }

    /**
     * 210 by 210 matches the layout the tests give the graph.
     */
    private static ShadowCanvas draw(CustomGraph graph) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(210, 210, Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        return shadowOf(canvas);
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mockTestStoresTestLogAndGraphPoint() {
        TheoryDatabase db = TheoryDatabase.getInstance(host());
        // The log count is read first so the assert below depends only on the one test run here.
        int logsBefore = db.loadMockTestLogs().size();
        HomeFragment home = HomeFragment.newInstance(new HomeDependencies());
        Host host = show(home);
        assertEquals("Practice tests", host.title);
        // Child 0 of the content starts the mock test. Answering every question with its first
        // answer must end on a "Result: " screen, add one test log, set test_launches_count to 1
        // and set test_was_opened.
        content(home).getChildAt(0).performClick();
        answer(home, new HashSet<String>(), Integer.MAX_VALUE);

        assertTrue(((TextView) content(home).getChildAt(0)).getText().toString().startsWith("Result: "));
        assertEquals(logsBefore + 1, db.loadMockTestLogs().size());
        Context context = host.getApplicationContext();
        assertEquals(1, context.getSharedPreferences("app_settings", 0).getInt("test_launches_count", 0));
        assertTrue(context.getSharedPreferences("app_settings", 0).getBoolean("test_was_opened", false));

        StatsFragment stats = StatsFragment.newInstance();
        show(stats);
        CustomGraph graph = (CustomGraph) ((ViewGroup) stats.getView()).getChildAt(0);
        graph.layout(0, 0, 210, 210);
        // The statistics graph draws one circle per stored log, so it must show logsBefore + 1.
        assertEquals(logsBefore + 1, draw(graph).getCirclePaintHistoryCount());
    }

    @Test
    public void topicPracticeChangesPassRate() {
        TheoryDatabase db = TheoryDatabase.getInstance(host());
        // resetAttemptCounts(false) brings topic 3's pass rate to 0; answering all its questions
        // right must give "Result: 100% correct" and a rate of 100.
        db.resetAttemptCounts(false);
        assertEquals(0f, db.getTopicPassRate(3), 0.01f);
        HomeFragment practice = HomeFragment.newTopicInstance(3);
        show(practice);
        answer(practice, rightAnswers(db, 3), Integer.MAX_VALUE);

        assertEquals("Result: 100% correct", ((TextView) content(practice).getChildAt(0)).getText().toString());
        assertEquals(100f, db.getTopicPassRate(3), 0.01f);
    }

    @Test
    public void statisticsCountRightAnswersOfARunLeftPartWay() {
        TheoryDatabase db = TheoryDatabase.getInstance(host());
        db.resetAttemptCounts(false);
        HomeFragment practice = HomeFragment.newTopicInstance(3);
        show(practice);
        // Only three questions are answered before the run is left; the statistics must still
        // count their right answers.
        answer(practice, rightAnswers(db, 3), 3);

        StatsFragment stats = StatsFragment.newInstance();
        show(stats);
        assertEquals("Answered right: 16%", ((TextView) ((ViewGroup) stats.getView()).getChildAt(1)).getText().toString());
    }

    private static Set<String> rightAnswers(TheoryDatabase db, long topicIndex) {
        // Collects the text of each correct answer of the topic's questions, since answer matches
        // answers by text.
        Set<String> rightOnes = new HashSet<>();
        for (QuestionWithAnswers question : db.loadRandomQuestions(new long[]{topicIndex}, 0, 0)) {
            for (AnswerItem answer : question.getAnswers()) {
                if (answer.isCorrect()) {
                    rightOnes.add(answer.getText());
                }
            }
        }
        return rightOnes;
    }

    @Test
    public void caseStudyListShowsScoresAndTogglesCheckmark() {
        Host host = host();
        // Scores 2 and -1 are preset for the first two case studies. Of the four rows, position 0
        // is the header, so the studies start at 1. With these scores the first row's first icon
        // is filled and its second empty, and the second row's first icon is empty.
        host.getSharedPreferences("prefs_case_studies", 0).edit()
                .putInt("AB1001CaseStudy", 2).putInt("AB1002CaseStudy", -1).commit();
        CaseStudyFragment fragment = CaseStudyFragment.newInstance();
        show(fragment);
        RecyclerView list = (RecyclerView) ((ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals(4, list.getAdapter().getItemCount());
        ItemViewHolder first = (ItemViewHolder) list.findViewHolderForAdapterPosition(1);
        ItemViewHolder second = (ItemViewHolder) list.findViewHolderForAdapterPosition(2);
        assertEquals(R.drawable.result_icon_filled, icon(first.resultIcon1));
        assertEquals(R.drawable.result_icon_empty, icon(first.resultIcon2));
        assertEquals(R.drawable.result_icon_empty, icon(second.resultIcon1));

        // A click on the row must show its checkmark and put its key in getSelectedKeys; a second
        // click hides it again. After each idle the holder is looked up again by position.
        first.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        first = (ItemViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals(View.VISIBLE, first.checkmark.getVisibility());
        assertEquals(Arrays.asList("AB1001CaseStudy"), ((CaseStudyAdapter) list.getAdapter()).getSelectedKeys());
        first.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, ((ItemViewHolder) list.findViewHolderForAdapterPosition(1)).checkmark.getVisibility());
    }

    @Test
    public void graphScaleAndSingleScore() {
        CustomGraph graph = new CustomGraph(host(), null);
        // With padding 10 on a 210 square, the plot spans 10 to 200, or 190 pixels. A value v sits
        // at y = 10 + (1 − v/100) × 190, so 25 gives 152.5, 100 gives 10 and 0 gives 200. Of n
        // points, the i-th (from 1) sits at x = 10 + i × (190 − radius) / n, so the first of three
        // is a third along and the last is at 200 − radius.
        graph.setPadding(10, 10, 10, 10);
        graph.layout(0, 0, 210, 210);
        graph.setChartData(new int[]{25, 100, 0});
        ShadowCanvas canvas = draw(graph);
        assertEquals(3, canvas.getCirclePaintHistoryCount());
        float radius = canvas.getDrawnCircle(0).radius;
        // 0 at the bottom padding edge, 100 at the top; x runs over the width less the end inset.
        assertEquals(10 + 0.75f * 190, canvas.getDrawnCircle(0).centerY, 0.01f);
        assertEquals(10 + (190 - radius) / 3, canvas.getDrawnCircle(0).centerX, 0.01f);
        assertEquals(10f, canvas.getDrawnCircle(1).centerY, 0.01f);
        assertEquals(200f, canvas.getDrawnCircle(2).centerY, 0.01f);
        assertEquals(200 - radius, canvas.getDrawnCircle(2).centerX, 0.01f);

        // A single value is centred rather than placed at the end: 50 gives x = 10 + (190 −
        // radius) / 2 and y = 10 + 0.5 × 190 = 105.
        graph.setChartData(new int[]{50});
        canvas = draw(graph);
        assertEquals(1, canvas.getCirclePaintHistoryCount());
        assertEquals(10 + (190 - radius) / 2, canvas.getDrawnCircle(0).centerX, 0.01f);
        assertEquals(105f, canvas.getDrawnCircle(0).centerY, 0.01f);
    }

    @Test
    public void adapterFillsOneIconPerPositiveScoreAndTellsRowTypes() {
        Host host = host();
        List<AnswerRecord> records = new ArrayList<>();
        // Scores 1, 3, 0, -2 and 2 include three positive records, so icons 1 to 3 are filled and
        // 4 and 5 empty: one icon per positive record, not per point of score.
        for (int score : new int[]{1, 3, 0, -2, 2}) {
            records.add(new AnswerRecord(score));
        }
        // The header item (null title, true) must report view type 1 and a study item type 0; the
        // study at position 1 is titled "Case Study 2".
        CaseStudyAdapter adapter = new CaseStudyAdapter(host, Arrays.asList(
                new CaseStudyItem(null, true, new ArrayList<AnswerRecord>()),
                new CaseStudyItem("a", false, records)));
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(1));

        // createViewHolder and bindViewHolder are called directly with a plain FrameLayout parent,
        // so no RecyclerView is involved.
        ItemViewHolder holder = (ItemViewHolder) adapter.createViewHolder(new FrameLayout(host), 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals("Case Study 2", holder.title.getText().toString());
        ImageView[] icons = {holder.resultIcon1, holder.resultIcon2, holder.resultIcon3, holder.resultIcon4, holder.resultIcon5};
        for (int i = 0; i < 5; i++) {
            assertEquals(i < 3 ? R.drawable.result_icon_filled : R.drawable.result_icon_empty, icon(icons[i]));
        }
    }
}
