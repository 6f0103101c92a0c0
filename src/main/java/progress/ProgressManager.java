package progress;

import android.content.Context;

import state.StateDatabase;

/**
 * Progress over the hazard-perception video sets StateDatabase holds: an unlocked set counts as
 * completed, so all of them unlocked means there is nothing left to buy.
 */
public class ProgressManager implements TestProgress {
    private final StateDatabase stateDatabase;

    public static ProgressManager getInstance(Context context) {
        return new ProgressManager(StateDatabase.getInstance(context));
    }

    private ProgressManager(StateDatabase stateDatabase) {
        this.stateDatabase = stateDatabase;
    }

    @Override
    public int getCompletedCount() {
        int count = 0;
        for (String item : StateDatabase.VIDEOS) {
            if (stateDatabase.isUnlocked(item)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return StateDatabase.VIDEOS.length;
    }
}
