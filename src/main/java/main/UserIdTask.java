package main;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrizo.theorytest.auxiliary.AppHelpers;
import com.lanrizo.theorytest.startscreen.MainActivity;

/**
 * Makes and stores this install's unique_user_id off the main thread, then runs the unlock check
 * that needed it.
 */
public class UserIdTask {
    private final MainActivity activity;

    public UserIdTask(MainActivity activity) {
        this.activity = activity;
    }

    public void execute() {
        new Thread(() -> {
            SharedPreferences prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            prefs.edit().putString("unique_user_id", AppHelpers.generateRandomId(28)).commit();
            activity.runOnUiThread(() -> activity.checkUnlockState(activity.getPackageName(), false));
        }).start();
    }
}
