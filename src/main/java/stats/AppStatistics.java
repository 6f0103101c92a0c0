package stats;

import android.content.Context;
import android.content.SharedPreferences;

import state.StateDatabase;

/**
 * The app's own statistics store and the all-HPT purchase, in SharedPreferences.
 */
public class AppStatistics {
    private final Context context;
    private final SharedPreferences prefs;

    public static AppStatistics getInstance(Context context) {
        return new AppStatistics(context.getApplicationContext());
    }

    private AppStatistics(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("app_statistics", Context.MODE_PRIVATE);
    }

    /**
     * Clears the stored statistics. The all-HPT purchase is not a statistic and stays.
     */
    public void resetStatistics() {
        boolean allHpt = isAllHptUnlocked();
        prefs.edit().clear().putBoolean("all_hpt_unlocked", allHpt).apply();
    }

    /**
     * Records the purchase and unlocks every hazard-perception video and chapter.
     */
    public void unlockAllHpt() {
        prefs.edit().putBoolean("all_hpt_unlocked", true).apply();
        StateDatabase stateDatabase = StateDatabase.getInstance(context);
        stateDatabase.unlockCgiVideos();
        stateDatabase.unlockNonCgiVideos();
        stateDatabase.unlockAllChapters();
    }

    public boolean isAllHptUnlocked() {
        return prefs.getBoolean("all_hpt_unlocked", false);
    }
}
