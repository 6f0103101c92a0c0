package ui;

/**
 * A screen that MainActivity refreshes when the entitlements change.
 */
public interface RefreshableFragment {
    void refresh();
}
