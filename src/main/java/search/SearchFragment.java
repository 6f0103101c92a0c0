/*
 * Lists the question text of each search match. search loads the matches from TheoryDatabase and
 * refills the results list, which the adapter reads directly, so a notify is enough to redraw the
 * list. The host activity must implement ToolbarHost for the title.
 */
package search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.R;

import java.util.ArrayList;
import java.util.List;

import app.theory.db.TheoryDatabase;
import questions.QuestionWithAnswers;
import ui.ToolbarHost;

/**
 * The questions whose text or answers match the searched text.
 */
public class SearchFragment extends Fragment {
    /**
     * Final and shared with the adapter by reference; search clears and refills this list instead
     * of replacing it, so the adapter keeps showing the current results.
     */
    private final List<String> results = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    public void search(String text) {
        // Each item is cast to QuestionWithAnswers and only its question text is kept;
        // requireContext means this must be called while the fragment is attached.
        List questions = TheoryDatabase.getInstance(requireContext()).searchQuestions(text);
        results.clear();
        for (Object question : questions) {
            results.add(((QuestionWithAnswers) question).getQuestion());
        }
        // The adapter is null before onCreateView; results filled in earlier still appear, because
        // the adapter is built on this same list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, results);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ToolbarHost) requireActivity()).setToolbarTitle(getString(R.string.screen_search_title), false);
    }
}
