/*
 * Builds a scrollable column of buttons and switches in code. Each switch writes its app_settings
 * key as it changes; the buttons restore purchases, reset statistics or flags, email support, show
 * logs, or open feedback. Both resets change the local database first, then mark
 * app_settings_need_upload, call DatabaseSync.sync, and, when signed in, send the reset time to a
 * cloud function. Each finishes with a done toast.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.functions.FirebaseFunctions;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelpers;
import com.lanrizo.theorytest.startscreen.MainActivity;

import app.sync.PurchaseManager;
import app.theory.db.TheoryDatabase;
import paywall.DatabaseSync;
import stats.AppStatistics;
import ui.ToolbarHost;

/**
 * Purchases, resets, the preferences MainActivity reads, and support.
 */
public class SettingsFragment extends Fragment {
    /**
     * Set in onCreateView before the switches read their starting values from it.
     */
    private SharedPreferences prefs;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        addButton(layout, R.string.screen_settings_restore, v -> PurchaseManager.INSTANCE.restorePurchases());
        addButton(layout, R.string.screen_settings_reset_stats, v -> resetStatistics());
        addButton(layout, R.string.screen_settings_reset_flags, v -> resetFlags());
        // The reminder switch defaults to off, while analytics and crash reports default to on
        // until the user changes them.
        addSwitch(layout, R.string.screen_settings_no_reminder, "dont_show_one_week_no_use_notification", false);
        addSwitch(layout, R.string.screen_settings_analytics, "analytics_enabled_current_value", true);
        addSwitch(layout, R.string.screen_settings_crash_reports, "crash_reports_enabled_current_value", true);
        addButton(layout, R.string.screen_settings_support,
                v -> AppHelpers.sendSupportEmail(requireContext(), prefs.getString("unique_user_id", "")));
        addButton(layout, R.string.screen_settings_logs, v -> showLogs());
        addButton(layout, R.string.screen_settings_feedback,
                v -> AppHelpers.showFeedbackDialog((AppCompatActivity) requireActivity()));

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ToolbarHost) requireActivity()).setToolbarTitle(getString(R.string.screen_settings_title), false);
    }

    private void addButton(LinearLayout layout, int textRes, View.OnClickListener onClick) {
        Button button = new Button(layout.getContext());
        button.setText(textRes);
        button.setOnClickListener(onClick);
        layout.addView(button);
    }

    /**
     * setChecked runs before the listener is attached, so setting the starting value does not
     * write it back to prefs.
     */
    private void addSwitch(LinearLayout layout, int textRes, String key, boolean defaultValue) {
        SwitchCompat switchView = new SwitchCompat(layout.getContext());
        switchView.setText(textRes);
        switchView.setChecked(prefs.getBoolean(key, defaultValue));
        switchView.setOnCheckedChangeListener(
                (buttonView, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
        layout.addView(switchView);
    }

    /**
     * Clears the scores and the logs older than now, as a reset received from the cloud does, and
     * stores the time for CloudSyncManager to upload.
     */
    private void resetStatistics() {
        TheoryDatabase db = TheoryDatabase.getInstance(requireContext());
        // A single timestamp is used for every step, so the local deletions, the stored reset time
        // and the cloud call all agree.
        long time = AppHelpers.nowSince2001Seconds();
        // Attempt counts are reset and the older logs deleted before the scores are rebuilt, so
        // the scores come only from the logs that remain.
        db.resetAttemptCounts(true);
        db.deleteTestLogsBefore(time);
        db.deleteQuestionLogsBefore(time);
        db.rebuildScoresFromLogs();
        AppStatistics.getInstance(requireContext()).resetStatistics();
        // commit writes synchronously, so the flag and time are stored before sync looks for what
        // to upload.
        prefs.edit().putLong("statistics_last_reset_time", time)
                .putBoolean("app_settings_need_upload", true).commit();
        DatabaseSync.sync(requireContext());
        // The cloud function is only called while signed in.
        if (AppHelpers.isSignedIn()) {
            MainActivity.resetStatistics(FirebaseFunctions.getInstance(), time);
        }
        Toast.makeText(requireContext(), R.string.screen_settings_done, Toast.LENGTH_SHORT).show();
    }

    /**
     * resetFlags stores flags_last_reset_time itself.
     */
    private void resetFlags() {
        // The time returned is the one resetFlags stored, and it is reused for the cloud call
        // below.
        long time = TheoryDatabase.getInstance(requireContext()).resetFlags(prefs);
        prefs.edit().putBoolean("app_settings_need_upload", true).commit();
        DatabaseSync.sync(requireContext());
        if (AppHelpers.isSignedIn()) {
            MainActivity.resetFlags(FirebaseFunctions.getInstance(), time);
        }
        Toast.makeText(requireContext(), R.string.screen_settings_done, Toast.LENGTH_SHORT).show();
    }

    private void showLogs() {
        StringBuilder text = new StringBuilder();
        // readLogs appends the log text into the builder, which then becomes the dialog message.
        AppHelpers.readLogs(requireContext(), text);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.screen_settings_logs)
                .setMessage(text)
                .setPositiveButton(R.string.screen_close, null)
                .show();
    }
}
