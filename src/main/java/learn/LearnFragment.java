/*
 * Lists each category with its pass percentage below a column of action buttons, and passes each
 * choice on to the host activity. That activity must implement Listener, MainView and ToolbarHost,
 * because each is cast from requireActivity(). refreshContent rebuilds the rows from
 * TheoryDatabase once onCreateView has made the adapter. The categories field keeps the same order
 * as the rows, so a clicked position indexes straight into it. hiddenViewVisible tracks whether
 * the activity was last told to show or to hide its hidden view.
 */
package learn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.R;

import java.util.ArrayList;
import java.util.List;

import app.theory.db.TheoryDatabase;
import categories.CategoryStats;
import main.MainView;
import ui.ToolbarHost;

/**
 * The categories with their pass rates. A locked category opens the unlock sheet, an unlocked one
 * starts a practice on its topic.
 */
public class LearnFragment extends Fragment {

    /**
     * onCreateView casts requireActivity() to this type, so a host that doesn't implement it fails
     * with ClassCastException when the view is built.
     */
    public interface Listener {
        /**
         * downloadOption is 1 from the download-all button and 2 from the download-extra button.
         */
        void onDownloadChoice(int downloadOption);

        void restartToTutorial();

        void showHiddenView();

        void hideHiddenView();

        void showUnlockSheet();

        void showTopicPractice(long topicIndex);
    }

    /**
     * Flipped by each press of the hidden-panel button; closeHiddenView sets it false without
     * calling the listener, so the next press calls showHiddenView.
     */
    private boolean hiddenViewVisible;
    /**
     * Parallel to the adapter's rows in the same order; onCategoryClicked looks up the clicked
     * row's position here, so it is replaced together with the adapter contents.
     */
    private List<CategoryStats> categories = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * The tutorial flag is kept in the arguments so a recreated fragment still has it; when true,
     * onCreateView puts the tutorial text above the buttons.
     */
    public static LearnFragment newInstance(boolean tutorial) {
        LearnFragment fragment = new LearnFragment();
        Bundle args = new Bundle();
        args.putBoolean("tutorial", tutorial);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isHiddenViewVisible() {
        return hiddenViewVisible;
    }

    public void closeHiddenView() {
        hiddenViewVisible = false;
    }

    /**
     * Returns early until onCreateView has made the adapter, so it can be called at any time. Each
     * row is the screen_learn_category text, and a locked category's row is then passed as the
     * argument of screen_learn_locked.
     */
    public void refreshContent() {
        if (adapter == null) {
            return;
        }
        categories = TheoryDatabase.getInstance(requireContext()).loadCategoryStats(true);
        adapter.clear();
        for (CategoryStats stats : categories) {
            String row = getString(R.string.screen_learn_category, stats.getName(),
                    String.valueOf(stats.getPassPercentage()));
            if (stats.isLocked()) {
                row = getString(R.string.screen_learn_locked, row);
            }
            adapter.add(row);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        // Fails with ClassCastException unless the activity implements Listener.
        Listener listener = (Listener) requireActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        if (getArguments() != null && getArguments().getBoolean("tutorial", false)) {
            TextView tutorialText = new TextView(context);
            tutorialText.setText(R.string.screen_learn_tutorial);
            layout.addView(tutorialText);
        }
        addButton(layout, R.string.screen_learn_download_all, v -> listener.onDownloadChoice(1));
        addButton(layout, R.string.screen_learn_download_extra, v -> listener.onDownloadChoice(2));
        // The unlock-videos button goes through MainView rather than Listener, handing over this
        // fragment's context.
        addButton(layout, R.string.screen_learn_unlock_videos, v -> ((MainView) requireActivity()).onPurchaseRequested(context));
        addButton(layout, R.string.screen_learn_restart_tutorial, v -> listener.restartToTutorial());
        addButton(layout, R.string.screen_learn_hidden_panel, v -> toggleHiddenView(listener));

        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onCategoryClicked(listener, position));
        // A height of 0 with weight 1 gives the list all the space left below the buttons.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The first fill happens here, now that the adapter exists.
        refreshContent();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ToolbarHost) requireActivity()).setToolbarTitle(getString(R.string.screen_learn_title), false);
    }

    private void addButton(LinearLayout layout, int textRes, View.OnClickListener onClick) {
        Button button = new Button(layout.getContext());
        button.setText(textRes);
        button.setOnClickListener(onClick);
        layout.addView(button);
    }

    /**
     * Calls the listener for the current state before flipping the flag, so two presses show and
     * then hide.
     */
    private void toggleHiddenView(Listener listener) {
        if (hiddenViewVisible) {
            listener.hideHiddenView();
        } else {
            listener.showHiddenView();
        }
        hiddenViewVisible = !hiddenViewVisible;
    }

    /**
     * position comes from the list, whose rows match the categories indexes; a locked category
     * opens the unlock sheet, otherwise its topic index starts a practice.
     */
    private void onCategoryClicked(Listener listener, int position) {
        CategoryStats stats = categories.get(position);
        if (stats.isLocked()) {
            listener.showUnlockSheet();
        } else {
            listener.showTopicPractice(stats.getTopicIndex());
        }
    }
}
