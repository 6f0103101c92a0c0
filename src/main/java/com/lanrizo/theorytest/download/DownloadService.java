/*
 * Polls DownloadManager once a second for each download id stored under DOWNLOAD_ID_KEYS, running
 * in the foreground with the sync notification. A successful file is checked against its pack's
 * md5: a match clears the stored id, and a mismatch deletes the file and goes through onFailed. A
 * failure clears the id, logs it and notifies. The service stops itself once no tracked download
 * is still running. The array index doubles as videos_type in every path.
 */
package com.lanrizo.theorytest.download;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import com.lanrizo.theorytest.auxiliary.AppHelpers;
import com.lanrizo.theorytest.startscreen.MainActivity;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Follows the video pack downloads whose ids MainActivity stores. A finished file must match its
 * pack's md5; a failed download is logged and notified, and a refused one (HTTP 403) is reported
 * to the receiver with its videos_type so that MainActivity restarts it from the assets link.
 */
public class DownloadService extends Service {
    private static final String RECEIVER = "receiver";
    /**
     * Index 0 is the all-videos pack and index 1 the CGI extra pack. These indexes also pick the
     * file path and the MainActivity.videoFiles entry.
     */
    static final String[] DOWNLOAD_ID_KEYS = {"all_videos_downloading_id", "cgi_extra_videos_downloading_id"};

    /**
     * Uses the main looper, so every check and the receiver callback run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ResultReceiver receiver;

    public static Intent createIntent(Context context, ResultReceiver resultReceiver) {
        return new Intent(context, DownloadService.class).putExtra(RECEIVER, resultReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O onward, and must be created before the
        // notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppHelpers.createNotificationChannels(this);
        }
        startForeground(2, AppHelpers.createSyncNotification(this));
        if (intent != null) {
            // A null intent keeps the receiver from the previous start.
            receiver = intent.getParcelableExtra(RECEIVER);
        }
        // Drops any pending check first, so a repeated start does not run two polling loops side
        // by side.
        handler.removeCallbacksAndMessages(null);
        handler.post(this::checkDownloads);
        return START_NOT_STICKY;
    }

    void checkDownloads() {
        SharedPreferences prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        boolean running = false;
        for (int videosType = 0; videosType < DOWNLOAD_ID_KEYS.length; videosType++) {
            // -1 means no download of this pack is being tracked.
            long downloadId = prefs.getLong(DOWNLOAD_ID_KEYS[videosType], -1);
            if (downloadId < 0) {
                continue;
            }
            // If the query returns no row, the download is treated as failed with ERROR_UNKNOWN.
            int status = DownloadManager.STATUS_FAILED;
            int reason = DownloadManager.ERROR_UNKNOWN;
            Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            }
            if (cursor != null) {
                cursor.close();
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                File file = new File(videosType == 0 ? AppHelpers.getCombinedZipPath(this) : AppHelpers.getExtraVideosPath(this));
                // On a match, removing the id is all that is needed; later checks then skip this
                // pack.
                if (MainActivity.videoFiles[videosType].md5Checksum.equals(AppHelpers.md5OfFile(file))) {
                    prefs.edit().remove(DOWNLOAD_ID_KEYS[videosType]).commit();
                } else {
                    // A file with the wrong checksum is deleted and reported as ERROR_FILE_ERROR.
                    file.delete();
                    onFailed(prefs, videosType, DownloadManager.ERROR_FILE_ERROR);
                }
            } else if (status == DownloadManager.STATUS_FAILED) {
                onFailed(prefs, videosType, reason);
            } else {
                // Pending, running and paused downloads all keep the polling alive.
                running = true;
            }
        }
        // For example, if one key is unset and the other's download succeeded, running stays false
        // and the service stops.
        if (running) {
            handler.postDelayed(this::checkDownloads, 1000);
        } else {
            stopSelf();
        }
    }

    private void onFailed(SharedPreferences prefs, int videosType, int reason) {
        // The id is removed first, so the next check does not report the same failure again.
        prefs.edit().remove(DOWNLOAD_ID_KEYS[videosType]).commit();
        AppHelpers.logDownloadFailure(this, prefs, reason);
        AppHelpers.showNotification(this);
        // Only a 403 reason reaches the receiver, and only if one was given. The bundle tells
        // MainActivity which pack to restart.
        if (reason == HttpURLConnection.HTTP_FORBIDDEN && receiver != null) {
            Bundle data = new Bundle();
            data.putInt("videos_type", videosType);
            receiver.send(HttpURLConnection.HTTP_FORBIDDEN, data);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the queued checks, so none run after the service is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
