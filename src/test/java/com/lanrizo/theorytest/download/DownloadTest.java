/*
 * Robolectric tests of the video download flow that MainActivity starts and DownloadService
 * finishes, checked through the shadow DownloadManager's enqueued requests and the request id kept
 * in the "app_settings" preferences. Before each test, setUp empties TheoryDatabase's static
 * instance field, marks external storage mounted and captures the shadow. A test starts the
 * activity and picks a download: choice 1 is checked under the ALL key and choice 2 under EXTRA.
 * Links arrive from a background thread, so the test waits with await. It may then replay the
 * service with runService to see how it reacts to the download's state, and Refused supplies a
 * failing query for the refusal case.
 */
package com.lanrizo.theorytest.download;

import static android.app.DownloadManager.*;
import static com.lanrizo.theorytest.auxiliary.AppHelpers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.gson.Gson;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.ReferralLink;
import com.lanrizo.theorytest.startscreen.MainActivity;

import app.theory.db.TheoryDatabase;
import downloads.DownloadFileDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Preference keys expected to hold the DownloadManager id of the full pack (ALL) and of the
     * extra pack (EXTRA); await reads the id back from them.
     */
    private static final String ALL = "all_videos_downloading_id", EXTRA = "cgi_extra_videos_downloading_id";
    private Application app;
    private SharedPreferences prefs;
    private ShadowDownloadManager downloads;

    /** A server refusing the downloads (HTTP 403). */
    @Implements(DownloadManager.class)
    public static class Refused extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_STATUS, COLUMN_REASON, COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES});
            cursor.addRow(new Object[]{STATUS_FAILED, 403, 0, -1});
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Setting the static field to null leaves no database object from an earlier test in it.
        Field db = TheoryDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        // The download checks need mounted storage; the storage test switches it off and back
        // within itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Runs the tasks queued on the main looper, so posted UI and callback work is done before the
     * asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Waits for request n (links come from a background thread); gives the stored id's request. */
    private ShadowRequest await(int n, String key) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds, idling each round so the main-thread
        // callback that enqueues after the background link fetch can run.
        for (int i = 0; i < 500 && downloads.getRequestCount() < n; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        // Checks the exact count, so an extra request fails the test as well as a missing one.
        assertEquals(n, downloads.getRequestCount());
        return shadowOf(downloads.getRequest(prefs.getLong(key, -1)));
    }

    /** Runs DownloadService as MainActivity last started it. */
    private void runService() {
        Intent intent = null;
        // Drains the started-service queue and keeps only the last intent; if none was started,
        // intent stays null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) intent = i;
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void packDownloadIsEnqueuedWithSecureLinkAndItsIdStored() throws Exception {
        MainActivity activity = start();
        // The download-all button is the first child of the root view of the fragment shown in
        // main_activity_view.
        TextView button = (TextView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_view).getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.screen_learn_download_all), button.getText().toString());
        button.performClick();
        ShadowRequest request = await(1, ALL);
        String uri = request.getUri().toString();
        assertTrue(uri, uri.startsWith(MainActivity.videoFiles[0].secureUrl + "?token="));
        assertEquals(Uri.fromFile(new File(getCombinedZipPath(activity))), request.getDestination());
        // The enqueued link must also be saved as the newest link for pack index 0.
        assertEquals(uri, findLatestLink(activity, 0).getUrl());
        DownloadFileDialog dialog = (DownloadFileDialog) activity.getSupportFragmentManager().findFragmentByTag("download_file_dialog_fragment");
        dialog.dismiss();
        idle();
        // With the dialog gone, Back from the first screen closes the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cachedLinkIsReusedWhileFreshAndRefetchedNearExpiry() throws Exception {
        MainActivity activity = start();
        // A cached link expiring in 3600000 ms (one hour) is enqueued unchanged. The same link
        // saved with 60000 ms (one minute) left is inside the five-minute margin checked in the
        // last test, so the second request must carry a newly fetched link, which is then saved as
        // newest for pack 1.
        String cached = MainActivity.videoFiles[1].secureUrl + "?token=cached";
        saveReferralLink(activity, new ReferralLink(cached, System.currentTimeMillis() + 3600000, 1));
        activity.onDownloadChoice(2);
        assertEquals(cached, await(1, EXTRA).getUri().toString());
        saveReferralLink(activity, new ReferralLink(cached, System.currentTimeMillis() + 60000, 1));
        activity.onDownloadChoice(2);
        String uri = await(2, EXTRA).getUri().toString();
        assertNotEquals(cached, uri);
        assertEquals(uri, findLatestLink(activity, 1).getUrl());
    }

    @Test
    public void failedLinkCallFallsBackToAssetsLink() throws Exception {
        MainActivity activity = start();
        // setOffline is static state, so the finally block resets it for later tests; while
        // offline the link call fails and the plain assetsUrl is enqueued instead.
        FirebaseFunctions.setOffline(true);
        try {
            activity.onDownloadChoice(1);
            assertEquals(MainActivity.videoFiles[0].assetsUrl, await(1, ALL).getUri().toString());
        } finally {
            FirebaseFunctions.setOffline(false);
        }
    }

    @Test
    @Config(shadows = Refused.class)
    public void refusedDownloadRestartsFromAssetsLink() throws Exception {
        MainActivity activity = start();
        activity.onDownloadChoice(1);
        // The first request carries a token link; the service finds it refused through
        // Refused.query and enqueues a second request with the assetsUrl, whose id replaces the
        // one under ALL.
        assertTrue(await(1, ALL).getUri().toString().contains("?token="));
        runService();
        assertEquals(MainActivity.videoFiles[0].assetsUrl, await(2, ALL).getUri().toString());
    }

    @Test
    public void downloadWithWrongChecksumFails() throws Exception {
        MainActivity activity = start();
        activity.onDownloadChoice(2);
        // Marks the extra download done and puts three zero bytes in its place, content that fails
        // the checksum. The service must delete the file, drop the EXTRA id and post notification
        // 111, and must enqueue nothing new, so the count stays 1.
        await(1, EXTRA).setStatus(STATUS_SUCCESSFUL);
        File file = new File(getExtraVideosPath(activity));
        Files.write(file.toPath(), new byte[3]);
        runService();
        assertFalse(file.exists());
        assertFalse(prefs.contains(EXTRA));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111));
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void noStorageNoSpaceOrTheFileThereEnqueuesNothing() throws Exception {
        MainActivity activity = start();
        // Three refusals in a row. With storage removed, an AlertDialog shows. With storage back
        // but an empty file already at the combined zip path, no new dialog appears. With a
        // storage directory on no volume, the not-enough-space message formatted with 173 shows.
        // None of them enqueues a request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onDownloadChoice(1);
        Dialog noStorage = ShadowDialog.getLatestDialog();
        assertTrue(noStorage instanceof AlertDialog && noStorage.isShowing());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(getCombinedZipPath(activity)).createNewFile();
        activity.onDownloadChoice(1);
        assertSame(noStorage, ShadowDialog.getLatestDialog());
        // A directory on no volume: no usable space.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(app.getFilesDir().getPath(), "no-volume"));
        activity.onDownloadChoice(2);
        assertEquals(activity.getString(R.string.not_enough_space_message, 173),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void linksAreRefetchedFiveMinutesEarlyNewestPerPack() throws Exception {
        long now = System.currentTimeMillis();
        // 310000 ms (five minutes ten seconds) ahead counts as fresh and 290000 ms (four minutes
        // fifty) as expiring, so the margin lies between them.
        assertFalse(isLinkExpiringSoon(new ReferralLink("u", now + 310000, 0)));
        assertTrue(isLinkExpiringSoon(new ReferralLink("u", now + 290000, 0)));
        // Four links are written straight to lnks2.txt as a JSON list; the second constructor
        // argument acts as the expiry and the third as the pack index. Pack 0 has expiries 2, 3
        // and 1, so findLatestLink returns b, the highest.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "lnks2.txt"))) {
            out.write(new Gson().toJson(Arrays.asList(new ReferralLink("a", 2, 0), new ReferralLink("b", 3, 0),
                    new ReferralLink("c", 1, 0), new ReferralLink("d", 9, 1))));
        }
        assertEquals("b", findLatestLink(app, 0).getUrl());
        // Saving e for pack 0 leaves two stored links, one per pack. e then becomes newest for
        // pack 0 even though its expiry 1 is below b's 3, so a save replaces the pack's earlier
        // links; pack 1 keeps d.
        saveReferralLink(app, new ReferralLink("e", 1, 0));
        assertEquals(2, readLinks(app).size());
        assertEquals("e", findLatestLink(app, 0).getUrl());
        assertEquals("d", findLatestLink(app, 1).getUrl());
    }
}
