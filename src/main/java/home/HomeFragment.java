/*
 * Runs a quiz in code-built views. With no arguments it shows a menu that starts a mock test of up
 * to 50 random questions. A topic_index argument starts a topic run, and case_study_keys starts a
 * run on those case studies. startRun resets the run state and bumps the launch counters.
 * showQuestion and onAnswered then alternate: each answer updates that question's streak score and
 * the answers map, then shows the next question. After the last one, finishRun stores the question
 * logs and the test log and syncs the database. The fields below are valid only after startRun has
 * been called.
 */
package home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.theory.db.TheoryDatabase;
import casestudy.CaseStudyFragment;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelpers;
import com.lanrizo.theorytest.questions.AnswerScore;
import paywall.DatabaseSync;
import questions.AnswerItem;
import questions.QuestionWithAnswers;
import ui.ToolbarHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The practice tests screen, and the question run it shares with topic and case study practice:
 * one question at a time, each answer recorded, the result stored at the end.
 */
public class HomeFragment extends HomeBaseFragment {
    /**
     * The upper limit on questions drawn for both mock and topic runs.
     */
    private static final int MAX_QUESTIONS = 50;

    /**
     * The container that every screen state empties and refills.
     */
    private LinearLayout content;
    private List<QuestionWithAnswers> questions;
    /**
     * Maps each accepted id to 1 for a right answer or -1 for a wrong one, and is handed to
     * saveQuestionLogs at the end.
     */
    private HashMap<String, Long> answers;
    /**
     * Index of the question on screen. Reaching questions.size() ends the run.
     */
    private int current;
    private int correctCount;
    private boolean mock;
    /**
     * The run's start time in seconds since 2001, shared by the question logs and the test log.
     */
    private long testDate;
    private long startMillis;

    /**
     * The dependencies are not read; every home instance starts without arguments and so shows the
     * menu.
     */
    public static HomeFragment newInstance(HomeDependencies dependencies) {
        return new HomeFragment();
    }

    /**
     * A practice on one topic, started from the Learn screen.
     */
    public static HomeFragment newTopicInstance(long topicIndex) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putLong("topic_index", topicIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A practice on the case studies the list gave as selected (their keys).
     */
    public static HomeFragment newCaseStudyInstance(ArrayList<String> keys) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("case_study_keys", keys);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(requireContext());
        content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at a density of 2.0 that gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content);

        TheoryDatabase db = TheoryDatabase.getInstance(requireContext());
        Bundle args = getArguments();
        if (args != null && args.containsKey("topic_index")) {
            // Type 0 puts no filter on the answers given so far.
            startRun(db.loadRandomQuestions(new long[]{args.getLong("topic_index")}, 0, MAX_QUESTIONS), false);
        } else if (args != null) {
            // Any other arguments are taken as a case study run.
            startRun(CaseStudyFragment.loadQuestions(db, args.getStringArrayList("case_study_keys")), false);
        } else {
            // Without arguments the screen starts at the menu and waits for a choice.
            addMenu();
        }
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any run started with arguments, including a case study run, gets the topic title.
        setToolbarTitle(getArguments() == null ? R.string.practice_title : R.string.practice_topic_title);
    }

    @Override
    public void onDestroyView() {
        ((ToolbarHost) requireActivity()).setHelpButtonVisible(false);
        super.onDestroyView();
    }

    private void addMenu() {
        // Only a run started from this button is stored as a mock test.
        addButton(getString(R.string.practice_start_mock), v -> startRun(
                TheoryDatabase.getInstance(requireContext()).loadRandomQuestionsLimit(MAX_QUESTIONS), true));
        addButton(getString(R.string.practice_mock_info),
                v -> AppHelpers.createMockTestInfoDialog(requireActivity()).show());
    }

    private Button addButton(String text, View.OnClickListener onClick) {
        Button button = new Button(requireContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        content.addView(button);
        return button;
    }

    private void addText(String text) {
        TextView textView = new TextView(requireContext());
        textView.setText(text);
        content.addView(textView);
    }

    private void startRun(List<QuestionWithAnswers> runQuestions, boolean mockTest) {
        content.removeAllViews();
        // An empty run shows a message and returns before any counter or run state is touched.
        if (runQuestions.isEmpty()) {
            addText(getString(R.string.practice_no_questions));
            return;
        }
        // MainActivity's promo check reads these two on resume.
        SharedPreferences prefs = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The launch count goes up by one for each run that actually has questions.
        prefs.edit()
                .putInt("test_launches_count", prefs.getInt("test_launches_count", 0) + 1)
                .putBoolean("test_was_opened", true)
                .apply();

        questions = runQuestions;
        mock = mockTest;
        answers = new HashMap<>();
        current = 0;
        correctCount = 0;
        testDate = AppHelpers.nowSince2001Seconds();
        startMillis = System.currentTimeMillis();
        // The toolbar's button leaves the run through MainActivity's back handling.
        ((ToolbarHost) requireActivity()).setHelpButtonVisible(true);
        showQuestion();
    }

    private void showQuestion() {
        content.removeAllViews();
        // Checked before any question is read, so the last answer leads straight to the result.
        if (current >= questions.size()) {
            finishRun();
            return;
        }
        final QuestionWithAnswers question = questions.get(current);
        final TheoryDatabase db = TheoryDatabase.getInstance(requireContext());
        // Progress is shown one-based, so the first of 20 questions reads 1 of 20.
        addText(getString(R.string.practice_progress, current + 1, questions.size()));
        addText(question.getQuestion());

        CheckBox flag = new CheckBox(requireContext());
        flag.setText(R.string.practice_flag);
        flag.setChecked(question.isFlagged());
        // Each toggle is written and synced immediately, not held until the run ends.
        flag.setOnCheckedChangeListener((button, checked) -> {
            db.setFlagged(question.getId(), checked, true);
            DatabaseSync.sync(requireContext());
        });
        content.addView(flag);

        for (final AnswerItem answer : question.getAnswers()) {
            // Falls back to the image name when the answer has no text.
            addButton(TextUtils.isEmpty(answer.getText()) ? answer.getImage() : answer.getText(),
                    v -> onAnswered(question, answer.isCorrect()));
        }
    }

    private void onAnswered(QuestionWithAnswers question, boolean correct) {
        TheoryDatabase db = TheoryDatabase.getInstance(requireContext());
        String acceptedId = question.getAcceptedId();
        // Case study scores live in preferences, read through savedScore. Other questions keep
        // their streak in the database. For example, a stored score of 2 followed by a wrong
        // answer becomes -1.
        if (acceptedId.endsWith("CaseStudy")) {
            int score = CaseStudyFragment.savedScore(requireContext(), acceptedId);
            db.saveScore(acceptedId, AnswerScore.nextScore(score, correct));
        } else {
            db.setAttemptCount(question.getId(), AnswerScore.nextScore(question.getLastCorrectAttempts(), correct));
        }
        // If an accepted id comes up twice in a run, only its last answer is kept in the map.
        answers.put(acceptedId, correct ? 1L : -1L);
        if (correct) {
            correctCount++;
        }
        current++;
        showQuestion();
    }

    private void finishRun() {
        // For example, 15 right out of 20 gives 75.0. Computing in double avoids integer division.
        double percent = 100.0 * correctCount / questions.size();
        // The duration is measured in whole seconds from startRun.
        long duration = (System.currentTimeMillis() - startMillis) / 1000;
        TheoryDatabase db = TheoryDatabase.getInstance(requireContext());
        db.saveQuestionLogs(answers, testDate);
        db.insertTestLogForVehicle(testDate, duration, mock, percent, true);
        DatabaseSync.sync(requireContext());

        ((ToolbarHost) requireActivity()).setHelpButtonVisible(false);
        addText(getString(R.string.practice_result, (int) Math.round(percent)));
        // Only a run started from the menu shows the menu again below the result.
        if (getArguments() == null) {
            addMenu();
        }
    }
}
