/*
 * Builds the statistics screen entirely in code as a vertical list with a score graph, a
 * percentage line and a practice button. onCreateView reads mock test logs and question counts
 * from TheoryDatabase and creates the views. onViewCreated then sets the toolbar title. The
 * hosting activity must implement both NavigationHost and ToolbarHost, because the button handler
 * and onViewCreated cast requireActivity() to those types.
 */
package stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.theory.db.TestLog;
import app.theory.db.TheoryDatabase;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.mocktest.CustomGraph;
import home.NavigationHost;
import ui.ToolbarHost;

import java.util.List;

/**
 * The mock test scores on the graph, oldest first, and the share of questions answered right.
 */
public class StatsFragment extends Fragment {

    public static StatsFragment newInstance() {
        return new StatsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TheoryDatabase db = TheoryDatabase.getInstance(requireContext());
        // The density converts dp sizes to pixels; at density 2.0 the 16dp padding becomes 32px
        // and the 200dp graph height becomes 400px.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * density);
        layout.setPadding(padding, padding, padding, padding);

        // Newest first from the database; the graph runs from the oldest.
        List<TestLog> logs = db.loadMockTestLogs();
        // The array is filled from the back: with 3 logs, log 0 (the newest) goes to slot 2 and
        // log 2 (the oldest) goes to slot 0.
        int[] scores = new int[logs.size()];
        for (int i = 0; i < scores.length; i++) {
            // Each result is rounded to a whole number for the graph, so 42.6 plots as 43.
            scores[scores.length - 1 - i] = Math.round(logs.get(i).getResult());
        }
        CustomGraph graph = new CustomGraph(requireContext(), null);
        graph.setChartData(scores);
        layout.addView(graph, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (200 * density)));

        // A question of the unlocked categories answered right last has a streak above 0.
        int unlocked = db.countFlaggedQuestionsWhere(null, null);
        // The zero guard avoids dividing by zero when nothing is counted; 5 of 20 gives 25, which
        // is rounded again before formatting.
        float percentRight = unlocked == 0 ? 0 : 100f * db.countFlaggedQuestionsWhere("last_correct_attempts>0", null) / unlocked;
        TextView correct = new TextView(requireContext());
        correct.setText(getString(R.string.practice_stats_correct, Math.round(percentRight)));
        layout.addView(correct);
        Button practice = new Button(requireContext());
        practice.setText(R.string.practice_title);
        // Throws ClassCastException if the hosting activity does not implement NavigationHost.
        practice.setOnClickListener(v -> ((NavigationHost) requireActivity()).onPromoChosen(true));
        layout.addView(practice);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ToolbarHost) requireActivity()).setToolbarTitle(getString(R.string.practice_stats_title), false);
    }
}
