package paywall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.sync.CloudSyncManager;
import app.sync.UnlockPreferences;
import app.theory.db.TheoryDatabase;

/**
 * Entry points for keeping local state in step with the cloud copy.
 */
public class DatabaseSync {

    public interface SyncObserver {
    }

    public interface SyncCallback {
    }

    public interface ShareCallback {
        void onComplete(Exception error);
    }

    // The one CloudSyncManager, which MainActivity makes at start; null before that.
    private static CloudSyncManager cloudSyncManager;

    /**
     * MainActivity hands in the CloudSyncManager it made; the one it replaces stops listening.
     */
    public static void setCloudSyncManager(CloudSyncManager manager) {
        if (cloudSyncManager != null) {
            cloudSyncManager.removeListeners();
        }
        cloudSyncManager = manager;
    }

    public static CloudSyncManager getCloudSyncManager() {
        return cloudSyncManager;
    }

    /**
     * Uploads whatever is marked for upload. Does nothing while signed out, or before MainActivity
     * has started (its start uploads what is marked).
     */
    public static void sync(Context context) {
        if (cloudSyncManager != null) {
            cloudSyncManager.syncAll();
        }
    }

    /**
     * A new database copy has replaced the old one. The full unlock is kept in UnlockPreferences
     * and the rest in the cloud, whose listeners deliver it again (when signed in). This runs while
     * TheoryDatabase is still opening, so the work waits until the main thread is next free, when
     * its instance exists.
     */
    public static void syncAfterUpgrade(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (new UnlockPreferences(context).isFullUnlocked()) {
                    TheoryDatabase.getInstance(context).unlockAllCategoriesInstance(true);
                }
                if (cloudSyncManager != null) {
                    cloudSyncManager.startListening(null);
                }
            }
        });
    }

    /**
     * Nothing here grants anything for referrals; the new count is only marked for upload.
     */
    public static void onReferralCountUpdated(Context context, SharedPreferences prefs) {
        prefs.edit().putBoolean("app_settings_need_upload", true).commit();
    }

    public static void setLikeUsOnFacebookDone(Context context, SharedPreferences prefs, boolean upload) {
        setDone(context, prefs, "like_us_on_facebook_done", upload);
    }

    public static void setSharingOnFacebookDone(Context context, SharedPreferences prefs, boolean upload) {
        setDone(context, prefs, "sharing_on_facebook_done", upload);
    }

    public static void setRateDone(Context context, SharedPreferences prefs, boolean upload) {
        setDone(context, prefs, "rate_done", upload);
    }

    public static void setNewsletterDone(Context context, SharedPreferences prefs, boolean upload) {
        setDone(context, prefs, "sharing_on_twitter_done", upload);
    }

    private static void setDone(Context context, SharedPreferences prefs, String key, boolean upload) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(key, true);
        if (upload) {
            editor.putBoolean("app_settings_need_upload", true);
        }
        editor.commit();
        if (upload) {
            sync(context);
        }
    }
}
