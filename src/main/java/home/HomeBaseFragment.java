package home;

import androidx.fragment.app.Fragment;

import ui.ToolbarHost;

/**
 * The practice screens, which MainActivity tells apart from the others on the drawer.
 */
public abstract class HomeBaseFragment extends Fragment {

    protected void setToolbarTitle(int titleRes) {
        ((ToolbarHost) requireActivity()).setToolbarTitle(getString(titleRes), false);
    }
}
