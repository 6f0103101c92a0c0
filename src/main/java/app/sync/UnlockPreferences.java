/*
 * Persists three unlock flags in a private preferences file named unlock_preferences. Each getter
 * reads its key and each setter writes its own key, so the flags change independently of one
 * another.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last entitlement state PurchaseManager applied, so that a repeated customer info changes
 * nothing.
 */
public class UnlockPreferences {
    private final SharedPreferences prefs;

    public UnlockPreferences(Context context) {
        // Every instance opened with the same name shares one underlying preferences object, so
        // writes through one instance are seen by the others.
        prefs = context.getSharedPreferences("unlock_preferences", Context.MODE_PRIVATE);
    }

    public boolean isCgiUnlocked() {
        // Returns false until the flag has been written once, so a fresh install starts fully
        // locked.
        return prefs.getBoolean("cgi_unlocked", false);
    }

    public void setCgiUnlocked(boolean unlocked) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // read straight after this sees the new value.
        prefs.edit().putBoolean("cgi_unlocked", unlocked).apply();
    }

    public boolean isNonCgiUnlocked() {
        return prefs.getBoolean("non_cgi_unlocked", false);
    }

    public void setNonCgiUnlocked(boolean unlocked) {
        prefs.edit().putBoolean("non_cgi_unlocked", unlocked).apply();
    }

    public boolean isFullUnlocked() {
        return prefs.getBoolean("full_unlocked", false);
    }

    public void setFullUnlocked(boolean unlocked) {
        prefs.edit().putBoolean("full_unlocked", unlocked).apply();
    }
}
