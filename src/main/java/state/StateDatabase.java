package state;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The lock state of the hazard-perception content: two video sets (CGI and non-CGI) and two
 * chapter sets (CGI and the others), each locked until unlocked.
 */
public class StateDatabase {
    public static final String CGI_VIDEOS = "cgi_videos";
    public static final String NON_CGI_VIDEOS = "non_cgi_videos";
    public static final String CGI_CHAPTERS = "cgi_chapters";
    public static final String OTHER_CHAPTERS = "other_chapters";
    public static final String[] VIDEOS = {CGI_VIDEOS, NON_CGI_VIDEOS};

    private final SharedPreferences prefs;

    /**
     * A light view over SharedPreferences, so each call may hand out a new one.
     */
    public static StateDatabase getInstance(Context context) {
        return new StateDatabase(context);
    }

    private StateDatabase(Context context) {
        prefs = context.getSharedPreferences("state_database", Context.MODE_PRIVATE);
    }

    public boolean isUnlocked(String item) {
        return prefs.getBoolean(item, false);
    }

    private void setUnlocked(String item, boolean unlocked) {
        prefs.edit().putBoolean(item, unlocked).apply();
    }

    public void unlockCgiVideos() {
        setUnlocked(CGI_VIDEOS, true);
    }

    public void lockCgiVideos() {
        setUnlocked(CGI_VIDEOS, false);
    }

    public void lockCgiChapters() {
        setUnlocked(CGI_CHAPTERS, false);
    }

    public void unlockNonCgiVideos() {
        setUnlocked(NON_CGI_VIDEOS, true);
    }

    public void lockNonCgiVideos() {
        setUnlocked(NON_CGI_VIDEOS, false);
    }

    public void unlockAllChapters() {
        setUnlocked(CGI_CHAPTERS, true);
        setUnlocked(OTHER_CHAPTERS, true);
    }
}
