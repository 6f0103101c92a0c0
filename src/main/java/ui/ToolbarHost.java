package ui;

import androidx.appcompat.widget.Toolbar;

/**
 * The activity that owns the toolbar the screens title.
 */
public interface ToolbarHost {
    Toolbar getToolbar();

    void setToolbarTitle(String title, boolean backButtonMode);

    void setHelpButtonVisible(boolean visible);
}
