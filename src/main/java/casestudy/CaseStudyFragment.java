/*
 * Builds a selectable list of case study questions, each shown with the streak score kept for it
 * in the prefs_case_studies preferences. Selected keys go to NavigationHost.showCaseStudyPractice.
 * HomeFragment later calls loadQuestions with those keys, and reads savedScore before it writes
 * the next score. The screen is built in code: a RecyclerView above a start button, with a single
 * header row first.
 */
package casestudy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.casestudy.AnswerRecord;
import app.casestudy.CaseStudyAdapter;
import app.casestudy.CaseStudyItem;
import app.theory.db.TheoryDatabase;
import com.lanrizo.theorytest.R;
import home.NavigationHost;
import questions.QuestionWithAnswers;
import ui.ToolbarHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The case studies of the question bank (each a question whose accepted_id ends in CaseStudy,
 * keyed by it) with their kept scores; the selected ones can be practised.
 */
public class CaseStudyFragment extends Fragment {

    public static CaseStudyFragment newInstance() {
        return new CaseStudyFragment();
    }

    /**
     * The score TheoryDatabase.saveScore keeps for a case study question.
     */
    public static int savedScore(Context context, String acceptedId) {
        // Returns 0 for a key that has no stored score; AnswerScore treats 0 as never answered.
        return context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE).getInt(acceptedId, 0);
    }

    /**
     * The questions of the given case studies; those of locked categories are left out.
     */
    public static List<QuestionWithAnswers> loadQuestions(TheoryDatabase db, List<String> keys) {
        // With no keys, an empty list comes back and no query is made.
        if (keys.isEmpty()) {
            return new ArrayList<>();
        }
        // Builds one placeholder per key, so three keys give "?,?,?". Each key is bound as an
        // argument rather than pasted into the SQL.
        String marks = TextUtils.join(",", Collections.nCopies(keys.size(), "?"));
        return db.loadQuestionsWhere("accepted_id IN (" + marks + ")", keys.toArray(new String[0]), null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TheoryDatabase db = TheoryDatabase.getInstance(requireContext());
        List<CaseStudyItem> items = new ArrayList<>();
        // The header row goes in first, at position 0, with a null key and no records. The click
        // handler below skips it.
        items.add(new CaseStudyItem(null, true, new ArrayList<AnswerRecord>()));
        // LIKE "%CaseStudy" matches every accepted_id ending in CaseStudy.
        List<QuestionWithAnswers> questions = db.loadQuestionsWhere("accepted_id LIKE ?", new String[]{"%CaseStudy"}, null, "questions._id", null);
        for (QuestionWithAnswers question : questions) {
            List<AnswerRecord> records = new ArrayList<>();
            // Each case study row carries one record, holding the score kept for its question.
            records.add(new AnswerRecord(savedScore(requireContext(), question.getAcceptedId())));
            items.add(new CaseStudyItem(question.getAcceptedId(), false, records));
        }
        final CaseStudyAdapter adapter = new CaseStudyAdapter(requireContext(), items);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final RecyclerView recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        // A click listener is set on each row view as it attaches. The position is looked up at
        // click time, so a recycled view still toggles the row it currently shows.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(v -> {
                    int position = recyclerView.getChildAdapterPosition(v);
                    // NO_POSITION appears when the view no longer matches an adapter row. Header
                    // rows cannot be selected.
                    if (position != RecyclerView.NO_POSITION && !adapter.getItem(position).isHeader()) {
                        adapter.toggleSelection(v, position);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
        // A height of 0 with weight 1 lets the list take all the space the start button leaves.
        layout.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button start = new Button(requireContext());
        start.setText(R.string.practice_case_studies_start);
        start.setOnClickListener(v -> {
            // An empty selection does nothing. Otherwise the keys are copied into a new ArrayList
            // for the host.
            if (!adapter.getSelectedKeys().isEmpty()) {
                ((NavigationHost) requireActivity()).showCaseStudyPractice(new ArrayList<>(adapter.getSelectedKeys()));
            }
        });
        layout.addView(start);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The toolbar is set after the view exists, because the host activity has to be attached
        // to receive the title.
        super.onViewCreated(view, savedInstanceState);
        ((ToolbarHost) requireActivity()).setToolbarTitle(getString(R.string.practice_case_studies_title), false);
    }
}
