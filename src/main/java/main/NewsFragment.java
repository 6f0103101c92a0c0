/*
 * Shows the fixed news text in a scroll view built in code, and once the view exists sets the
 * toolbar title through the host activity, which must implement ToolbarHost.
 */
package main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.R;

import ui.ToolbarHost;

/**
 * The news text of this version.
 */
public class NewsFragment extends Fragment {

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ScrollView holds a single child, so the text view is that child and scrolls when the
        // text is taller than the screen.
        ScrollView scrollView = new ScrollView(requireContext());
        TextView text = new TextView(requireContext());
        text.setText(R.string.screen_news_text);
        scrollView.addView(text);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ToolbarHost) requireActivity()).setToolbarTitle(getString(R.string.screen_news_title), false);
    }
}
