/*
 * Runs the app's main screen: one content fragment at a time fills the main view, chosen from the
 * navigation drawer, the toolbar search action or callbacks from the fragments. The list of screen
 * codes in backStack decides what Back rebuilds; the fragment manager's own back stack is not
 * used. The activity also starts a foreground download service, gets a signed or fallback URL for
 * each video zip and queues it with the system DownloadManager; a 403 reported by the service
 * retries with the fallback link. A fresh start counts the launch, resets per-session flags,
 * cancels the reminder alarm and reads the install referrer once. Theme and night-mode choices are
 * stored and applied by recreating the activity, while sign-in results and entitlement changes go
 * back to the cloud sync manager and the current fragment.
 */
package com.lanrizo.theorytest.startscreen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import casestudy.CaseStudyFragment;
import cloud.UserSession;
import sync.AdManager;
import app.sync.CloudSyncManager;
import sync.ConnectivityChecker;
import app.sync.PurchaseManager;
import sync.RemoteConfigManager;
import app.theory.db.TheoryDatabase;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelpers;
import com.lanrizo.theorytest.auxiliary.ReferralLink;
import com.lanrizo.theorytest.download.DownloadService;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;

import home.HomeBaseFragment;
import home.HomeDependencies;
import home.HomeFragment;
import home.NavigationHost;

import stats.StatsFragment;
import profile.ProfileFragment;
import learn.LearnFragment;
import main.MainView;
import main.NewsFragment;
import main.UserIdTask;
import paywall.DatabaseSync;
import paywall.UnlockBottomSheet;
import reminder.DidYouPassDialog;
import search.SearchFragment;
import settings.SettingsFragment;
import progress.ProgressManager;
import ui.RefreshableFragment;
import ui.ToolbarHost;
import downloads.DownloadFileDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements several host and listener interfaces so the fragments it shows can call back into it
 * for navigation, toolbar changes, purchases, sharing and downloads.
 */
public class MainActivity extends AppCompatActivity implements MainView,
        DatabaseSync.SyncObserver,  DatabaseSync.SyncCallback, LearnFragment.Listener,
         NavigationHost, ToolbarHost {
    /**
     * Gets a download URL for one video zip without blocking the UI thread. startDownload shows a
     * dialog and starts a worker thread. The worker either reuses a cached link or calls the cloud
     * function and then blocks on this object's monitor until markDone runs. It then posts
     * onDownloadReady back to the UI thread. A new instance is created for each download, so the
     * finished flag is never reused.
     */
    public class ResourceDownloader {
        /**
         * Created and shown in startDownload before the worker thread starts, so it is set by the
         * time onDownloadReady dismisses it.
         */
        ProgressDialog progressDialog = null;

        // Flag that is set when the download URL request is complete.
        boolean finished = false;

        /**
         * Stays null when the function call failed; onDownloadReady then falls back to the
         * unsigned assets link.
         */
        private ReferralLink resourceResult = null;

        /**
         * Runs as the Task completion listener, which the Tasks library calls on the main thread,
         * while the worker thread waits in waitUntilDone. markDone is reached on both success and
         * failure, so the waiting thread is always released.
         */
        private void onFunctionResult(Task<ReferralLink> task) {
            if (!task.isSuccessful()) {
                AppHelpers.logMessage(MainActivity.this, "(url resource) firebase function call error");
                Exception e = task.getException();
                // For a functions exception the code and details are logged first; the generic
                // message below is logged for every failure, so these failures produce two
                // entries.
                if (e instanceof FirebaseFunctionsException) {
                    FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                    FirebaseFunctionsException.Code code = ffe.getCode();
                    Object details = ffe.getDetails();
                    String message = "(url resource) exception instanceof FirebaseFunctionsException" +
                            ": " + code + "; " + details;
                    // Analytics events are sent only if the user left analytics enabled, as read
                    // from prefs in onCreate.
                    if (analyticsEnabled) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Description", message);
                        FirebaseAnalytics.getInstance(MainActivity.this).logEvent("Nonstandard", bundle);
                    }
                    AppHelpers.logMessage(MainActivity.this, message);
                }
                String message = "(url resource) exception: " + e;
                if (analyticsEnabled) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Description", message);
                    FirebaseAnalytics.getInstance(MainActivity.this).logEvent("Nonstandard", bundle);
                }
                AppHelpers.logMessage(MainActivity.this, message);
            } else {
                resourceResult = task.getResult();
            }
            markDone();
        }

        /**
         * Runs on the UI thread after the worker has a result. A link obtained here is cached
         * through saveReferralLink, so a later download of the same type can reuse it until it
         * nears expiry.
         */
        private void onDownloadReady(int videosType) {
            progressDialog.dismiss();
            if (resourceResult != null) {
                AppHelpers.saveReferralLink(MainActivity.this, resourceResult);
                // The request code picks both the output file name and the prefs key that
                // enqueueDownload uses for the download id.
                int requestCode = videoFiles[videosType].requestCode;
                AppHelpers.logMessage(MainActivity.this, "download for videos type: " + videosType + " (uri=" + resourceResult.getUrl() + ")");
                enqueueDownload(requestCode, resourceResult.getUrl());
            } else {
                downloadFromAssetsLink(videosType);
            }
        }

        /**
         * Runs on the worker thread. A cached link that is not expiring soon is used directly and
         * needs no wait, because no callback will ever call markDone. Otherwise the function call
         * is made and the thread blocks until onFunctionResult signals. For example, a second tap
         * soon after a successful fetch takes the cached branch and makes no network call.
         */
        private void fetchResourceInBackground(final int videosType) {
            ReferralLink downloadLink = AppHelpers.findLatestLink(MainActivity.this, videosType);
            if (downloadLink != null && !AppHelpers.isLinkExpiringSoon(downloadLink)) {
                resourceResult = downloadLink;
            } else {
                //Start getting the download URL
                fetchResourceUrl(FirebaseFunctions.getInstance(), videosType).addOnCompleteListener(
                        task -> onFunctionResult(task));
                // Wait for URL result before proceeding
                waitUntilDone();
            }
            runOnUiThread(() -> onDownloadReady(videosType));
        }

        /**
         * Must be called on the UI thread because it creates and shows a dialog; the slow work
         * runs on the new thread.
         */
        public void startDownload(final int videosType) {
            progressDialog = AppHelpers.createProgressDialog(MainActivity.this, "Connecting...");
            progressDialog.show();

            new Thread(() -> fetchResourceInBackground(videosType)).start();
        }

        /**
         * Mark the task that gets the download URL as done.
         */
        public synchronized void markDone()
        {
            finished = true;
            notifyAll();
        }

        /**
         * Wait until the task that gets the download URL is done.
         */
        public synchronized void waitUntilDone()
        {
            while (!finished)
            {
                try
                {
                    wait();
                } catch (InterruptedException ie) { }
            }
        }
    }

    /**
     * Receives results from DownloadService. Its Handler is created on the main thread in onCreate
     * and enqueueDownload, so onReceiveResult runs there. Only a 403 result is acted on: the
     * download dialog is closed and the same video type is prepared again with assetsLink true,
     * skipping the signed URL.
     */
    public class DownloadResultReceiver extends ResultReceiver {

        public DownloadResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if(resultCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // -1 marks "no type given". A missing bundle or missing key leaves it at -1, and
                // the retry is skipped.
                int videosType = -1;
                if (resultData != null) {
                    videosType = resultData.getInt("videos_type", -1);
                }
                if (videosType >= 0) {
                    dismissDownloadDialog();
                    prepareZipFile(videosType, true);
                }
            }
        }
    }

    /**
     * The tutorial_mode extra is read on a fresh start in onCreate. It goes to
     * LearnFragment.newInstance and also suppresses the dialog offering the full app.
     */
    public static Intent createTutorialIntent(Context context, boolean start) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tutorial_mode", start);
        return intent;
    }

    /**
     * Returns a new HomeFragment with new HomeDependencies on every call; used for screen code 4
     * in the drawer, the promo callback and back navigation.
     */
    public static HomeFragment createHomeFragment(Context context) {
        return HomeFragment.newInstance(new HomeDependencies());
    }


    /**
     * Describes one downloadable zip. id equals its index in videoFiles, and requestCode serves
     * both as the permission request code and as the switch key that selects the local path,
     * output file name and prefs key. sizeBytes is the free-space threshold used before starting.
     */
    public static class VideoInfo {
        public int id;
        public int requestCode;
        public String fileName;
        public String assetsUrl;
        public String secureUrl;
        public long sizeBytes;
        public String md5Checksum;

        public VideoInfo(int id, int requestCode, String assetsUrl, String secureUrl, long sizeBytes,
                         String fileName, String md5Checksum) {
            this.id = id;
            this.requestCode = requestCode;
            this.assetsUrl = assetsUrl;
            this.secureUrl = secureUrl;
            this.sizeBytes = sizeBytes;
            this.fileName = fileName;
            this.md5Checksum = md5Checksum;
        }
    }


    /**
     * Indexed by videosType: 0 is the combined zip, 1 the extra zip. The request codes 7585 and
     * 7586 are matched literally in onRequestPermissionsResult, checkAndDownloadVideos and
     * enqueueDownload, so a new entry also needs cases in those switches.
     */
    public static VideoInfo[] videoFiles = new VideoInfo[] {
            new VideoInfo(0, 7585,
                    "https://assets.cdn.example/hptVideos/combined2.zip",
                    "https://secure.cdn.example/hptVideos/combined2.zip",
                    402348107L,
                    "combined.zip", "0780ddfc0f3746adb98f4eb311e21b62"),
            new VideoInfo(1, 7586,
                    "https://assets.cdn.example/hptVideos/CGI11_20.zip",
                    "https://secure.cdn.example/hptVideos/CGI11_20.zip",
                    172335504L,
                    "cgiExtraVideos.zip", "9bbadbbaa8d9a29550ff2bdfc298d0cb"),
    };

    /**
     * Holds the PurchaseManager singleton, used for restorePurchases in onCreate and logIn after
     * sign-in; the field called purchaseManager below holds a ProgressManager instead.
     */
    private final PurchaseManager appInitializer = PurchaseManager.INSTANCE;
    private final RemoteConfigManager remoteConfig = RemoteConfigManager.INSTANCE;
    private final AdManager adManager = AdManager.INSTANCE;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * The drawer item's action view with the four theme swatches, their buttons and their selected
     * indicators; set in onCreate and read by both theme-indicator methods.
     */
    private LinearLayout themePicker;
    // Kept from onCreate: an expanded search takes the button out of the toolbar's views.
    private Button helpButton;

    /**
     * Queried for owned items by isFullVersionPurchased and written by recordUnlockPurchase.
     */
    private TheoryDatabase userStore;
    /**
     * Passed to isProgressComplete to decide whether an unlock purchase is still needed.
     */
    private ProgressManager purchaseManager;
    private ConnectivityChecker connectivityChecker;
    private SharedPreferences prefs;
    private boolean primaryCategoriesChosen;

    /**
     * Both flags are read once from prefs in onCreate and gate Crashlytics logging and analytics
     * events for the rest of this activity's life.
     */
    private boolean crashReportsEnabled;
    private boolean analyticsEnabled;

    /**
     * Set in onCreateOptionsMenu; onDrawerItemSelected dereferences it, so the options menu must
     * exist before a drawer item is chosen.
     */
    private MenuItem searchMenuItem;
    /**
     * Screen codes, with the last entry being the screen on show: 0 Learn, 1 Profile, 2
     * Statistics, 3 Case studies, 4 Home, 5 What's new, 6 Settings, 22 Search. Showing a screen
     * appends a code and popBackStackFragment removes one. Duplicates are allowed, and the list
     * survives recreation through onSaveInstanceState.
     */
    private ArrayList<Integer> backStack;
    /**
     * Restored from saved state in onCreate and put back on the toolbar in onResume, so the title
     * survives a recreate.
     */
    private CharSequence toolbarTitle;
    /**
     * Facebook callback registry for the share dialog; onActivityResult forwards every result that
     * is not the sign-in request to it.
     */
    private CallbackManager callbackManager;
    /**
     * Set at the end of onResume; onPause turns the time since then into seconds in the app.
     */
    private long resumeStartTime;


    @Override
    public NavigationView getNavigationView() {
        return navigationView;
    }


    /**
     * Type 0 maps to the combined zip path and type 1 to the extra videos path. A partial file is
     * removed so that checkAndDownloadVideos, which treats an existing file as done or in
     * progress, will start a new download.
     */
    @Override
    public void deleteFailedDownload(int videosType) {
        AppHelpers.logMessage(this, "delete failed file if any");
        String path = null;
        switch (videosType) {
            case 0: path = AppHelpers.getCombinedZipPath(this); break;
            case 1: path = AppHelpers.getExtraVideosPath(this); break;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Shows the panel over the current screen. onBackPressed closes it again when the
     * LearnFragment reports it visible.
     */
    @Override
    public void showHiddenView() {
        View hiddenView = findViewById(R.id.hidden_panel);
        hiddenView.setVisibility(View.VISIBLE);
        hiddenView.setOnClickListener(v -> onHiddenViewClicked(v));
    }

    /**
     * finish keeps this instance from staying under the new tutorial one.
     */
    @Override
    public void restartToTutorial() {
        Intent intent = MainActivity.createTutorialIntent(this, true);
        startActivity(intent);
        finish();
    }

    /**
     * Option 1 downloads the combined zip (type 0) and option 2 the extra zip (type 1); other
     * values do nothing. assetsLink is false, so the signed URL is tried first.
     */
    @Override
    public void onDownloadChoice(int downloadOption) {
        switch (downloadOption) {
            case 1:
                prepareZipFile(0, false);
                break;
            case 2:
                prepareZipFile(1, false);
                break;
        }
    }
    /**
     * Only installs from the Amazon store reach the Amazon purchasing service; on other installs
     * this does nothing. The request id is saved with commit under a key per SKU, and SKUs other
     * than the two listed are requested but not recorded.
     */
    private void purchaseProduct(String sku) {
        if (isInstalledFromAmazon(this)) {
            RequestId requestId = PurchasingService.purchase(sku);
            switch (sku) {
                case "unlock_full_version":
                    prefs.edit().putString("amazon_full_theory_request_id",
                            requestId.toString()).commit();
                    break;
                case "unlock_combined":
                    prefs.edit().putString("amazon_combined_request_id",
                            requestId.toString()).commit();
                    break;
            }
        }
    }

    /**
     * Starts the purchase only while isProgressComplete is false; otherwise it tells the user the
     * app is already unlocked.
     */
    private void unlockCombinedVideos() {
        if (!AppHelpers.isProgressComplete(purchaseManager)) {
            purchaseProduct("unlock_combined");
        } else {
            Toast.makeText(this,"The app is already unlocked", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * In the plain product an in-app purchase is started. Other builds instead open the with-HPT
     * app, or its store listing, with a referrer string.
     */
    @Override
    public void onPurchaseRequested(Context context) {
        if (AppHelpers.isPlainProductId(context.getPackageName())) {
            unlockCombinedVideos();
        } else {
            String referrer = AppHelpers.buildReferrerString(context);
            AppHelpers.openAppOrStore(context, "com.lanrizo.theorytestwithhpt", referrer);
        }
    }

    @Override
    public void showTopicPractice(long topicIndex) {
        // The run is one more step on backStack above Learn, so Back leaves it for Learn.
        backStack.add(0);
        // replace swaps the fragment without the fragment manager's back stack; Back is handled
        // only through backStack.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_view, HomeFragment.newTopicInstance(topicIndex))
                .commit();
    }

    @Override
    public void showCaseStudyPractice(ArrayList<String> keys) {
        // As a topic practice: one more step above Case studies, so Back leaves the run for them.
        backStack.add(3);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_view, HomeFragment.newCaseStudyInstance(keys))
                .commit();
    }

    /**
     * Only a call from the promo dialog pushes code 4. Otherwise Home replaces the current screen
     * with no new entry, so Back skips Home. For example, with backStack [0, 3] and promoDialog
     * false, Back from Home goes to Learn.
     */
    @Override
    public void onPromoChosen(boolean promoDialog) {
        if (promoDialog) {
            backStack.add(4);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_view, createHomeFragment(this))
                .commit();
        navigationView.setCheckedItem(R.id.menu_practice_tests);
    }


    @Override
    public void showUnlockSheet() {
        showUnlockBottomSheet();
    }

    @Override
    public void onSignInRequested() {
        startSignIn(this);
    }

    /**
     * The tag lets the fragment manager find the sheet again.
     */
    @Override
    public void showUnlockBottomSheet() {
        UnlockBottomSheet.newInstance("", "").show(
                getSupportFragmentManager(), "bottom_sheet_unlock_container");
    }

    /**
     * The callback is registered on callbackManager, which only sees results because
     * onActivityResult forwards them. Success calls shareCallback.onComplete(null), cancel does
     * nothing, and an error is logged and offers a retry dialog. When the share dialog cannot show
     * this content, a notice dialog appears instead.
     */
    @Override
    public void shareFacebookLink(DatabaseSync.ShareCallback shareCallback) {
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onError(FacebookException e) {
                if (analyticsEnabled) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Platform", "Google Play");
                    bundle.putString("Description", "facebook link sharing: facebook exception: " + e.getMessage());
                    FirebaseAnalytics.getInstance(MainActivity.this).logEvent("Nonstandard", bundle);
                }
                AppHelpers.createRetryCancelDialog(MainActivity.this).show();
            }

            // Not part of the FacebookCallback interface; onSuccess uses it to report completion
            // to the caller.
            public void onShareResult(Sharer.Result result) {
                shareCallback.onComplete(null);
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                onShareResult(result);
            }

            @Override
            public void onCancel() {}
        });
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse("https://links.app.example/car")).build();
        if (shareDialog.canShow(content)) {
            shareDialog.show(content);
        } else {
            if (analyticsEnabled) {
                Bundle bundle = new Bundle();
                bundle.putString("Platform", "Google Play");
                bundle.putString("Description", "facebook link sharing: cannot show dialog");
                FirebaseAnalytics.getInstance(this).logEvent("Nonstandard", bundle);
            }
            AppHelpers.createNoticeDialog(this).show();
        }
    }

    /**
     * Does nothing when the layout has no toolbar. A new navigation icon drawable is set each
     * time, so the theme tint has to be applied again. In back mode the icon triggers
     * onBackPressed; otherwise it opens the drawer.
     */
    @Override
    public void setToolbarTitle(String title, boolean backButtonMode) {
        if (toolbar != null) {
            toolbar.setTitle(title);
            if (backButtonMode) {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
                toolbar.getNavigationIcon().setColorFilter(AppHelpers.getThemeColorAttr(this, R.attr.colorControlNormal), PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationOnClickListener(v -> onNavigationBackClicked(v));
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_menu_vd_theme);
                toolbar.getNavigationIcon().setColorFilter(AppHelpers.getThemeColorAttr(this, R.attr.colorControlNormal), PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationOnClickListener(v -> onNavigationMenuClicked(v));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3004 is the request code passed by startSignIn.
        if (requestCode == 3004) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == Activity.RESULT_OK) {
                // Successfully logged in
                addUserExtraData(FirebaseFunctions.getInstance())
                        .addOnCompleteListener(task -> handleFunctionError(task));

                AppHelpers.checkEmailVerification(this);

                AppHelpers.linkZendeskIdentity();

                // Order matters: the purchase manager gets the new user before cloud listening and
                // sync restart for that user.
                appInitializer.logIn(UserSession.Companion.getCurrentUser());
                // The listeners started in onCreate had no user: start them for this one.
                DatabaseSync.getCloudSyncManager().startListening(null);
                DatabaseSync.sync(this);

            } else {
                // A null response means the user left the sign-in flow with Back; nothing is shown
                // or logged.
                if (response == null) return;

                // Sign-in failed or was cancelled
                String errorMessage = response.getError().getMessage();
                AppHelpers.createLoginFailedDialog(this, "Description: " + errorMessage).show();

                AppHelpers.logMessage(this, errorMessage);

                AppHelpers.linkZendeskIdentity();
            }

        } else {
            // All other request codes go to the default handling and then to the Facebook callback
            // registry, which needs them for the share dialog result.
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adds the whole seconds since onResume to a running total in prefs. Integer division
     * truncates, so a visit of 2999 ms adds 2 seconds.
     */
    @Override
    protected void onPause() {
        super.onPause();
        long currentTimeout = (System.currentTimeMillis() - resumeStartTime) / 1000;
        long prevTotal = prefs.getLong("overall_time_in_app", 0);
        long newTotal = prevTotal + currentTimeout;
        prefs.edit().putLong("overall_time_in_app", newTotal).apply();
    }

    /**
     * Checked in order: an open hidden panel over Learn, then an open drawer, then the screen
     * history. Only when neither of the first two applies is a screen popped.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_activity_view);

        if (current instanceof LearnFragment) {
            LearnFragment learnFragment = (LearnFragment) current;
            if (learnFragment.isHiddenViewVisible()) {
                hideHiddenView();
                learnFragment.closeHiddenView();
                // Rebuilds Learn without adding another 0, so backStack keeps its depth.
                showLearnFragment(false, false);
                return;
            }
        }

        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            popBackStackFragment();
        }
    }

    /**
     * The request codes are the ones in videoFiles. A single granted permission starts that video
     * type's download; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 7585: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permission granted
                    prepareZipFile(0, false);
                }
            } break;
            case 7586: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permission granted
                    prepareZipFile(1, false);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Order matters here: the theme is set before setContentView so the layout inflates with it,
     * and prefs is assigned before anything below reads it. Saved-state checks split the work that
     * runs only on a fresh start from the state restored after recreation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Purchases are restored before any screen is built, on every create, including recreation
        // after a theme change.
        appInitializer.restorePurchases();

        connectivityChecker = new ConnectivityChecker(getApplicationContext());
        purchaseManager = ProgressManager.getInstance(this);
        userStore = TheoryDatabase.getInstance(getApplicationContext());

        // The download service is started with a new receiver on every create; the Handler binds
        // to this main thread.
        Intent startIntent = DownloadService.createIntent(MainActivity.this, new DownloadResultReceiver(new Handler()));
        androidx.core.content.ContextCompat.startForegroundService(MainActivity.this, startIntent);

        observeEntitlements();

        boolean nightMode = AppHelpers.isNightModeOn(this);
        if (nightMode) {
            setTheme(R.style.TheoryTheme_Night);
        } else {
            setTheme(AppHelpers.getThemeStyleRes(this));
        }

        // Clears translucency and lets the window draw a transparent status bar itself.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        primaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);

        crashReportsEnabled = prefs.getBoolean("crash_reports_enabled_current_value", true);
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);

        callbackManager = CallbackManager.Factory.create();

        FirebaseFirestore store = FirebaseFirestore.getInstance();

        // The manager is stored statically in DatabaseSync so other code, including
        // onActivityResult after sign-in, can reach it.
        CloudSyncManager cloudSyncManager = new CloudSyncManager(this, store);
        DatabaseSync.setCloudSyncManager(cloudSyncManager);
        cloudSyncManager.startListening(null);
        // Uploads whatever is marked for upload since the last run.
        cloudSyncManager.syncAll();

        // One-time check per install: if the combined zip already exists, use_extra_cgi_file is
        // set. The completed flag is written either way, so the check never repeats.
        if (!prefs.getBoolean("is_check_for_extra_cgi_completed", false)) {
            String path = AppHelpers.getCombinedZipPath(this);
            File combinedFile = new File(path);
            SharedPreferences.Editor editor = prefs.edit();
            if (combinedFile.exists()) {
                editor.putBoolean("use_extra_cgi_file", true);
            }
            editor.putBoolean("is_check_for_extra_cgi_completed", true).commit();
        }

        String packageName = getPackageName();

        // Only a fresh start counts a launch and resets test_was_opened and promote_dialogs_shown,
        // so the promo in onResume can appear at most once per launch.
        if (savedInstanceState == null) {
            int launchesCounter = prefs.getInt("launches_count", 0) + 1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("launches_count", launchesCounter);
            editor.putBoolean("test_was_opened", false);
            editor.putBoolean("promote_dialogs_shown", false);
            editor.apply();
        }

        // After recreation the saved list is kept, so the Back history survives theme changes and
        // rotation.
        if (savedInstanceState == null) {
            backStack = new ArrayList<>();
        } else {
            backStack = savedInstanceState.getIntegerArrayList("fragments_backstack");
        }

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Sets the Toolbar to act as the ActionBar for this Activity window.
            setSupportActionBar(toolbar);
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        if (toolbar != null) {
            // getSupportActionBar is non-null here because setSupportActionBar has just been
            // called with the same toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_menu_vd_theme);
            toolbar.setNavigationOnClickListener(v -> openDrawer(v));
        }

        helpButton = toolbar.findViewById(R.id.help_button);
        // The help button navigates back through onBackRequested.
        helpButton.setOnClickListener(v -> handleBackClick(v));

        navigationView = findViewById(R.id.nav_view);

        // The manual-buy item is shown only while the full version is not owned and there is no
        // connection; updateCurrentFragment works this out again on each entitlement change.
        if (AppHelpers.isFullVersionPurchased(userStore) || connectivityChecker.isConnected()) {
            navigationView.getMenu().findItem(R.id.menu_buy_full_theory_manually)
                    .setVisible(false)
                    .setEnabled(false);
        }

        navigationView.getMenu().findItem(R.id.menu_cases_studies)
                .setVisible(true)
                .setEnabled(true);

        SwitchCompat onOffSwitch = (SwitchCompat)
                navigationView.getMenu().findItem(R.id.nav_item_on_off_themes).getActionView();
        // The switch state is set before its listener is attached, so this initial setChecked does
        // not call onNightModeSwitched and recreate the activity in a loop.
        if (nightMode) {
            onOffSwitch.setChecked(true);
        } else {
            onOffSwitch.setChecked(false);
        }
        onOffSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNightModeSwitched(buttonView, isChecked));

        themePicker = (LinearLayout) navigationView.getMenu()
                .findItem(R.id.nav_item_videos_collection).getActionView();
        // mutate gives this view its own drawable copy, so setting a swatch color does not change
        // other views that use the same background resource.
        GradientDrawable bgButton = (GradientDrawable) themePicker.findViewById(R.id.theme1_background).getBackground().mutate();
        bgButton.setColor(Color.parseColor("#ebebf1"));
        bgButton = (GradientDrawable) themePicker.findViewById(R.id.theme2_background).getBackground().mutate();
        bgButton.setColor(Color.parseColor("#f9b423"));
        bgButton = (GradientDrawable) themePicker.findViewById(R.id.theme3_background).getBackground().mutate();
        bgButton.setColor(Color.parseColor("#126eb6"));
        bgButton = (GradientDrawable) themePicker.findViewById(R.id.theme4_background).getBackground().mutate();
        bgButton.setColor(Color.parseColor("#d9aee1"));
        themePicker.findViewById(R.id.theme1_button)
                .setOnClickListener(v -> selectThemeOne(onOffSwitch, v));
        themePicker.findViewById(R.id.theme2_button)
                .setOnClickListener(v -> selectThemeTwo(onOffSwitch, v));
        themePicker.findViewById(R.id.theme3_button)
                .setOnClickListener(v -> selectThemeThree(onOffSwitch, v));
        themePicker.findViewById(R.id.theme4_button)
                .setOnClickListener(v -> selectThemeFour(onOffSwitch, v));
        // In night mode no day-theme indicator is shown.
        if (!nightMode) {
            int themeNumber = AppHelpers.getSelectedTheme(this);
            updateThemeIndicator(themeNumber);
        }

        navigationView.setNavigationItemSelectedListener(
                item -> onDrawerItemSelected(onOffSwitch, item));

        if (savedInstanceState != null) {
            toolbarTitle = savedInstanceState.getCharSequence("toolbar_title");
        }

        if (savedInstanceState == null) {
            boolean tutorialMode = getIntent().getBooleanExtra("tutorial_mode", false);

            // The flag is stored as a string, so it is read with getString and parsed; a missing
            // value counts as not learned.
            boolean userLearnedNavigationDrawer =
                    Boolean.valueOf(prefs.getString("navigation_drawer_learned", "false"));

            // Both branches push 0 and show Learn. The first run also marks the drawer as learned
            // and logs an Amazon install. Later runs may instead offer to open a paid version when
            // running as the base package.
            if (!userLearnedNavigationDrawer ) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("navigation_drawer_learned", "true");
                editor.apply();

                backStack.add(0);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_activity_view, LearnFragment.newInstance(tutorialMode))
                        .commit();

                if (isInstalledFromAmazon(this)) {
                    AppHelpers.logMessage(this, "isAmazon");
                    if (crashReportsEnabled) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("isAmazon");
                    }
                }

            } else {
                backStack.add(0);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_activity_view, LearnFragment.newInstance(tutorialMode))
                        .commit();

                // Offered only outside tutorial mode, in the base package, and when either paid
                // package is already installed.
                if (!tutorialMode && TextUtils.equals(getPackageName(), "com.lanrizo.theorytest")) {
                    PackageManager manager = getPackageManager();
                    if(AppHelpers.isPackageInstalled(manager,"com.lanrizo.theorytest.full")
                            || AppHelpers.isPackageInstalled(manager, "com.lanrizo.theorytestwithhpt")) {
                        AppHelpers.createOpenFullAppDialog(this, (dialog, button) -> onUpgradeDialogConfirm(manager, dialog, button),
                                (dialog, button) -> dialog.dismiss()).show();
                    }
                }
            }
        }

        // On each fresh start the reminder is cancelled both as a PendingIntent and as an alarm;
        // onStop may schedule it again when the user leaves.
        if (savedInstanceState == null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent = AppHelpers.createReminderIntent(this);
            alarmIntent.cancel();
            alarmManager.cancel(alarmIntent);

            // Set by the inactivity notification; shows a full-screen dialog that cannot be
            // dismissed with Back.
            if (getIntent().getBooleanExtra("one_week_no_use_notification", false)) {
                FragmentManager fm = getSupportFragmentManager();
                DialogFragment dialog = new DidYouPassDialog();
                dialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
                dialog.setCancelable(false);
                dialog.show(fm, "did_you_pass_your_test_dialog_fragment");
            }
        }

        // The install referrer is read at most until handled. A fetched string that failed
        // tracking is retried from prefs without reconnecting, and Amazon installs skip it
        // entirely.
        if (savedInstanceState == null) {
            boolean referrerHandled = prefs.getBoolean("is_referrer_handled", false);
            if (!referrerHandled) {
                if (!isInstalledFromAmazon(this)) {
                    boolean referrerFetched = prefs.getBoolean("is_referrer_fetched", false);
                    if (referrerFetched) {
                        String referrerString = prefs.getString("referrer_string", "");
                        if (AppHelpers.trackReferral(this, referrerString)) {
                            prefs.edit().putBoolean("is_referrer_handled", true).apply();
                        }
                    } else {
                        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
                        referrerClient.startConnection(new InstallReferrerStateListener() {
                            @Override
                            public void onInstallReferrerSetupFinished(int responseCode) {
                                // Only OK and FEATURE_NOT_SUPPORTED change state. Any other code
                                // leaves both flags unset for a later start.
                                switch (responseCode) {
                                    case InstallReferrerClient.InstallReferrerResponse.OK:
                                        // Connection established.
                                        try {
                                            String referrerString = referrerClient.getInstallReferrer().getInstallReferrer();
                                            // The string and fetched flag are saved before
                                            // tracking, so if trackReferral returns false the next
                                            // start retries from prefs.
                                            prefs.edit().putString("referrer_string", referrerString)
                                    .putBoolean("is_referrer_fetched", true).apply();
                                            if (AppHelpers.trackReferral(MainActivity.this, referrerString)) {
                                                prefs.edit().putBoolean("is_referrer_handled", true).apply();
                                            }
                                            referrerClient.endConnection();
                                        } catch (RemoteException e) {
                                            //don't handle the referrer
                                            referrerClient.endConnection();
                                        }
                                        break;
                                    // The flag is set so later starts do not reconnect to the
                                    // referrer service.
                                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                        // Referrer not available: stop asking for it
                                        prefs.edit().putBoolean("is_referrer_handled", true).apply();
                                        referrerClient.endConnection();
                                        break;
                                }
                            }

                            @Override
                            public void onInstallReferrerServiceDisconnected() {
                            }
                        });
                    }
                }
            }
        }

        // Builds other than the plain product record their built-in unlock in the local database,
        // fetching a user id first if none is stored.
        if (!AppHelpers.isPlainProductId(packageName)) {
            checkUnlockState(packageName, true);
        }

        // Retries a referrer uid saved from an earlier dynamic link; the uid is removed only after
        // the cloud call succeeds.
        sendReferrerIfPresent(this, prefs);

        // The listener is registered with this activity, so the Tasks library drops it when the
        // activity stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, pendingDynamicLinkData -> handleDynamicLink(pendingDynamicLinkData));
    }

    /**
     * Restores the title, tints the navigation icon again and may show the unlock sheet. The sheet
     * appears when the test launch count is a nonzero multiple of three, a test was opened this
     * launch, the full version is not owned and the sheet has not shown this launch. For example,
     * counts 3, 6 and 9 qualify, while 4 does not.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!TextUtils.isEmpty(toolbarTitle)) {
            toolbar.setTitle(toolbarTitle);
        }

        toolbar.getNavigationIcon().setColorFilter(AppHelpers.getThemeColorAttr(this, R.attr.colorControlNormal), PorterDuff.Mode.SRC_ATOP);

        int testLaunchesCounter = prefs.getInt("test_launches_count", 0);
        boolean testWasOpened = prefs.getBoolean("test_was_opened", false);
        if (testLaunchesCounter > 0 && testLaunchesCounter % 3 == 0 && testWasOpened
                && !AppHelpers.isFullVersionPurchased(userStore)) {
            boolean promoShown = prefs.getBoolean("promote_dialogs_shown", false);
            if (!promoShown) {
                showUnlockBottomSheet();
                prefs.edit().putBoolean("promote_dialogs_shown", true).commit();
            }
        }

        // Set last, so onPause measures from the end of resume.
        resumeStartTime = System.currentTimeMillis();
    }

    /**
     * Both values are read back in onCreate when savedInstanceState is non-null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("toolbar_title", toolbar.getTitle());
        outState.putIntegerArrayList("fragments_backstack", backStack);
    }

    /**
     * No reminder is scheduled once the user has rated or opted out of the inactivity
     * notification. Otherwise: the full package schedules only if neither other package is
     * installed, the with-HPT package only if the base one is not, and the base package always.
     * super.onStop runs on both paths.
     */
    @Override
    protected void onStop() {
        boolean reminderDone = prefs.getBoolean("rate_done", false);
        boolean notificationsRejected =
                prefs.getBoolean("dont_show_one_week_no_use_notification", false);

        if (reminderDone || notificationsRejected) {
            super.onStop();
            return;
        }

        String packageName = getPackageName();
        if (packageName.contains("full")) {
            PackageManager manager = getPackageManager();
            if(!AppHelpers.isPackageInstalled(manager, "com.lanrizo.theorytest")
                    && !AppHelpers.isPackageInstalled(manager, "com.lanrizo.theorytestwithhpt")) {
                AppHelpers.scheduleReminder(this);
            }
        } else if (packageName.contains("withhpt")) {
            PackageManager manager = getPackageManager();
            if(!AppHelpers.isPackageInstalled(manager, "com.lanrizo.theorytest") ) {
                AppHelpers.scheduleReminder(this);
            }
        } else {
            AppHelpers.scheduleReminder(this);
        }

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The search field's text and hint take the theme's control color so they stay readable on
        // the themed toolbar.
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(AppHelpers.getThemeColorAttr(this, R.attr.colorControlNormal));
        searchEditText.setHintTextColor(AppHelpers.getThemeColorAttr(this, R.attr.colorControlNormal));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text is ignored, so clearing the field keeps the last results; text is
                // forwarded only while the Search screen is on show.
                if (!TextUtils.isEmpty(newText)) {
                    Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_activity_view);

                    if (current instanceof SearchFragment) {
                        SearchFragment searchFragment = (SearchFragment) current;
                        searchFragment.search(newText);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; results
                // already follow each keystroke.
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing pops the search entry, which rebuilds the screen that was shown
                // before search.
                popBackStackFragment();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // If Search is already on show, nothing is pushed, so repeated expands do not
                // stack several 22 entries.
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_activity_view);

                if (current instanceof SearchFragment) {
                    return true;
                }

                backStack.add(22);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_activity_view, SearchFragment.newInstance()).commit();

                // Return true to expand the action view.
                return true;
            }
        });

        return true;
    }

    /**
     * Does nothing when the SKU or user id is empty. Either SKU grants "AB", and only
     * unlock_combined also grants "allHPT". Each item is inserted only if not already owned, so
     * calling this repeatedly adds no duplicates.
     */
    private static void recordUnlockPurchase(TheoryDatabase userData, String sku, String userId) {
        if (TextUtils.isEmpty(sku) || TextUtils.isEmpty(userId)) {
            return;
        }

        if (!userData.hasOwnedItem("AB")) {
            userData.insertOwnedItem("AB", userId, null, true);
        }

        if (TextUtils.equals(sku, "unlock_combined") && !userData.hasOwnedItem("allHPT")) {
            userData.insertOwnedItem("allHPT", userId, null, true);
        }
    }

    /**
     * This is used only in onCreate. Unlike updateThemeSelection, it hides nothing and does not
     * recreate.
     */
    private void updateThemeIndicator(int themeNumber) {
        // Values outside 1 to 4 show no indicator.
        switch (themeNumber) {
            case 1:
                themePicker.findViewById(R.id.theme1_indicator).setVisibility(View.VISIBLE);
                break;
            case 2:
                themePicker.findViewById(R.id.theme2_indicator).setVisibility(View.VISIBLE);
                break;
            case 3:
                themePicker.findViewById(R.id.theme3_indicator).setVisibility(View.VISIBLE);
                break;
            case 4:
                themePicker.findViewById(R.id.theme4_indicator).setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void setHelpButtonVisible(boolean visible) {
        if (visible) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.GONE);
        }
    }

    /**
     * The null check keeps this call harmless in layouts that lack the panel.
     */
    @Override
    public void hideHiddenView() {
        View hiddenView = findViewById(R.id.hidden_panel);
        if (hiddenView != null) {
            hiddenView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    /**
     * With no stored user id, a UserIdTask is started only when backgroundThread is true;
     * otherwise nothing happens. With an id, the package decides which unlock is recorded, and
     * plain packages record nothing.
     */
    public void checkUnlockState(String packageName, boolean backgroundThread) {
        String userId = prefs.getString("unique_user_id", null);
        if (TextUtils.isEmpty(userId)) {
            if (backgroundThread) {
                new UserIdTask(this).execute();
            }
        } else {
            if (AppHelpers.isFullProduct(packageName)) {
                recordUnlockPurchase(userStore, "unlock_full_version", userId);
            } else if (AppHelpers.isWithHptProduct(packageName)) {
                recordUnlockPurchase(userStore, "unlock_combined", userId);
            }
        }
    }

    private void observeEntitlements() {
        // Each new entitlements value goes to updateCurrentFragment.
        PurchaseManager.entitlements.observe(this, entitlements -> updateCurrentFragment(entitlements));
    }

    /**
     * Returns early when no fragment is in the main view. A RefreshableFragment is checked first,
     * so a LearnFragment that also implements it gets refresh rather than refreshContent. The
     * manual-buy drawer item is then recomputed, and the drawer closes when the item is hidden.
     */
    private void updateCurrentFragment(List<PurchaseManager.Entitlement> entitlements) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_activity_view);

        if (current == null) {
            return;
        }

        if (current instanceof RefreshableFragment) {
            RefreshableFragment refreshableFragment = (RefreshableFragment) current;
            refreshableFragment.refresh();
        } else if (current instanceof LearnFragment) {
            LearnFragment learnFragment = (LearnFragment) current;
            learnFragment.refreshContent();
        }

        if (!AppHelpers.isFullVersionPurchased(userStore) && !connectivityChecker.isConnected()) {
            MenuItem item = navigationView.getMenu().findItem(R.id.menu_buy_full_theory_manually);
            item.setVisible(true).setEnabled(true);
        } else {
            MenuItem item = navigationView.getMenu().findItem(R.id.menu_buy_full_theory_manually);
            item.setVisible(false).setEnabled(false);
            drawerLayout.closeDrawers();
        }
    }

    private void handleBackClick(View view) {
        onBackRequested();
    }

    private void openDrawer(View view) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * On failure the error is logged and the activity restarts in a fresh task; on success nothing
     * more is done.
     */
    private void handleFunctionError(Task task) {
        if (!task.isSuccessful()) {
            AppHelpers.logMessage(this, "firebase function call error");
            Exception e = task.getException();
            if (e instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                FirebaseFunctionsException.Code code = ffe.getCode();
                Object details = ffe.getDetails();
                AppHelpers.logMessage(this, "exception instanceof FirebaseFunctionsException"
                        + ": " + code + "; " + details);
            }
            AppHelpers.logMessage(this, "exception: " + e);

            restartApp();
        }
    }

    /**
     * On success the stored referrer uid is removed so sendReferrerIfPresent stops resending it.
     * On failure it stays, and the next onCreate tries again.
     */
    private static void handleReferralResult(Context context, SharedPreferences preferences, Task task) {
        if (!task.isSuccessful()) {
            AppHelpers.logMessage(context, "firebase function call error");
            Exception e = task.getException();
            if (e instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                FirebaseFunctionsException.Code code = ffe.getCode();
                Object details = ffe.getDetails();
                AppHelpers.logMessage(context, "exception instanceof FirebaseFunctionsException"
                        + ": " + code + "; " + details);
            }
            AppHelpers.logMessage(context, "exception: " + e);
        } else {
            preferences.edit().remove("referrer_uid").apply();
        }
    }

    /**
     * The referrer uid comes from the link's "referrer" query parameter. It is saved before
     * sending, so a failed call can be retried later.
     */
    private void handleDynamicLink(PendingDynamicLinkData pendingDynamicLinkData) {
        Uri deepLink = null;
        if (pendingDynamicLinkData != null) {
            deepLink = pendingDynamicLinkData.getLink();
        }
        if (deepLink != null) {
            String referrerUid = deepLink.getQueryParameter("referrer");
            if (!TextUtils.isEmpty(referrerUid)) {
                prefs.edit().putString("referrer_uid", referrerUid).apply();
                sendReferrerIfPresent(this, prefs);
            }
        }
    }

    /**
     * Opens the other app if installed, or its store listing, passing the referrer string built
     * for this install.
     */
    private void onHazardAppDialogConfirm(DialogInterface dialog, int button) {
        String referrer = AppHelpers.buildReferrerString(MainActivity.this);
        AppHelpers.openAppOrStore(MainActivity.this, "com.lanrizo.hazardperceptiontest", referrer);
        dialog.dismiss();
    }

    private void onHighwayCodeDialogConfirm(DialogInterface dialog, int button) {
        String referrer = AppHelpers.buildReferrerString(MainActivity.this);
        AppHelpers.openAppOrStore(MainActivity.this, "com.lanrizo.highwaycode", referrer);
        dialog.dismiss();
    }

    /**
     * Prefers the with-HPT package when installed; otherwise it opens the full package or its
     * listing.
     */
    private void onUpgradeDialogConfirm(PackageManager manager, DialogInterface dialog, int button) {
        String referrer = AppHelpers.buildReferrerString(MainActivity.this);
        if (AppHelpers.isPackageInstalled(manager, "com.lanrizo.theorytestwithhpt")) {
            AppHelpers.openAppOrStore(MainActivity.this, "com.lanrizo.theorytestwithhpt", referrer);
        } else {
            AppHelpers.openAppOrStore(MainActivity.this, "com.lanrizo.theorytest.full", referrer);
        }
    }

    /**
     * Every path returns true, so the tapped item is always treated as handled. For a screen item:
     * if that screen is already on show nothing changes; otherwise the item is checked, the code
     * is pushed, the fragment replaced and the drawer closed after 250 ms.
     */
    private boolean onDrawerItemSelected(SwitchCompat onOffSwitch, MenuItem menuItem) {
        //Collapse action view of the selected drawer item if such action view exists
        if (searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        int id = menuItem.getItemId();
        Fragment existingFragment = getSupportFragmentManager().findFragmentById(R.id.main_activity_view);

        switch (id) {
            case R.id.menu_learn_the_theory: {
                if (existingFragment instanceof LearnFragment) {
                    return true;
                } else {
                    menuItem.setChecked(true);

                    backStack.add(0);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_activity_view, LearnFragment.newInstance(false)).commit();

                    drawerLayout.postDelayed(this::closeDrawer, 250);
                    return true;
                }
            }

            case R.id.menu_my_profile: {
                if (existingFragment instanceof ProfileFragment) {
                    return true;
                } else {
                    menuItem.setChecked(true);

                    backStack.add(1);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_activity_view, ProfileFragment.newInstance()).commit();

                    drawerLayout.postDelayed(this::closeDrawer, 250);
                    return true;
                }
            }

            case R.id.menu_statistics: {
                if (existingFragment instanceof StatsFragment) {
                    return true;
                } else {
                    menuItem.setChecked(true);
                    backStack.add(2);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_activity_view, StatsFragment.newInstance()).commit();
                    drawerLayout.postDelayed(this::closeDrawer, 250);
                    return true;
                }
            }

            case R.id.menu_cases_studies: {
                if (existingFragment instanceof CaseStudyFragment) {
                    return true;
                } else {
                    menuItem.setChecked(true);
                    backStack.add(3);
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_view, CaseStudyFragment.newInstance()).commit();

                    drawerLayout.postDelayed(this::closeDrawer, 250);
                    return true;
                }
            }

            // Checks the item but changes no screen; it only offers to install or open the highway
            // code app.
            case R.id.menu_highway_code: {
                menuItem.setChecked(true);
                AppHelpers.createInstallDialog(this,
                        (dialog, button) -> onHighwayCodeDialogConfirm(dialog, button),
                        (dialog, button) -> dialog.dismiss()).show();
                return true;
            }

            case R.id.menu_practice_tests: {
                if (existingFragment instanceof HomeBaseFragment || existingFragment instanceof HomeFragment) {
                    return true;
                } else {
                    menuItem.setChecked(true);

                    // In the full product this item shows an update dialog instead of Home, and
                    // nothing is pushed.
                    if (AppHelpers.isFullProduct(getApplicationContext().getPackageName())) {
                        AppHelpers.createUpdateDialog(this,
                                (dialog, button) -> onHazardAppDialogConfirm(dialog, button),
                                (dialog, button) -> dialog.dismiss()).show();

                        return true;
                    }

                    backStack.add(4);

                    HomeFragment homeFragment = createHomeFragment(this);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_activity_view, homeFragment).commit();
                    drawerLayout.postDelayed(this::closeDrawer, 250);

                    return true;
                }
            }

            case R.id.menu_what_is_new: {
                if (existingFragment instanceof NewsFragment) {
                    return true;
                } else {
                    menuItem.setChecked(true);

                    backStack.add(5);

                    getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_view, NewsFragment.newInstance()).commit();
                    drawerLayout.postDelayed(this::closeDrawer, 250);
                    return true;
                }
            }

            case R.id.menu_settings: {
                if (existingFragment instanceof SettingsFragment) {
                    return true;
                } else {
                    menuItem.setChecked(true);
                    backStack.add(6);
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_view, SettingsFragment.newInstance()).commit();
                    drawerLayout.postDelayed(this::closeDrawer, 250);
                    return true;
                }
            }

            case R.id.menu_buy_full_theory_manually: {
                showUnlockBottomSheet();
                return true;
            }

            case R.id.nav_item_on_off_themes: {
                // The toggle is posted to run after the click is handled; changing the switch
                // fires onNightModeSwitched, which recreates the activity.
                navigationView.post(() -> toggleSwitchFromMenu(onOffSwitch));
                return true;
            }
        }

        return true;
    }

    private void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Marks the themes item as checked, then flips the switch, which fires its change listener.
     */
    private void toggleSwitchFromMenu(SwitchCompat onOffSwitch) {
        navigationView.setCheckedItem(R.id.nav_item_themes);

        if (onOffSwitch.isChecked()) {
            onOffSwitch.setChecked(false);
        } else {
            onOffSwitch.setChecked(true);
        }
    }

    private void onHiddenViewClicked(View v) {

    }

    private void onNavigationBackClicked(View v) {
        onBackPressed();
    }

    private void onNavigationMenuClicked(View v) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Night on passes 5, which recreates without storing a day theme. Night off reapplies the
     * stored day theme, so that choice survives a trip through night mode.
     */
    private void onNightModeSwitched(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            AppHelpers.setNightMode(MainActivity.this, true);
            updateThemeSelection(5);
        } else  {
            AppHelpers.setNightMode(MainActivity.this, false);
            int themeNumber = AppHelpers.getSelectedTheme(this);
            updateThemeSelection(themeNumber);
        }
    }

    /**
     * Turns night mode off and unchecks the switch before storing and applying theme 1. The other
     * three theme methods work the same way for their own number.
     */
    private void selectThemeOne(SwitchCompat onOffSwitch, View v) {
        AppHelpers.setNightMode(MainActivity.this, false);
        onOffSwitch.setChecked(false);
        updateThemeSelection(1);
    }

    private void selectThemeTwo(SwitchCompat onOffSwitch, View v) {
        AppHelpers.setNightMode(MainActivity.this, false);
        onOffSwitch.setChecked(false);
        updateThemeSelection(2);
    }

    private void selectThemeThree(SwitchCompat onOffSwitch, View v) {
        AppHelpers.setNightMode(MainActivity.this, false);
        onOffSwitch.setChecked(false);
        updateThemeSelection(3);
    }

    private void selectThemeFour(SwitchCompat onOffSwitch, View v) {
        AppHelpers.setNightMode(MainActivity.this, false);
        onOffSwitch.setChecked(false);
        updateThemeSelection(4);
    }

    /**
     * startNow decides whether a new 0 is pushed; forwards is passed to LearnFragment.newInstance.
     * The Learn drawer item is checked either way.
     */
    public void showLearnFragment(boolean startNow, boolean forwards) {
        if (startNow) {
            backStack.add(0);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_view, LearnFragment.newInstance(forwards)).commit();
        navigationView.setCheckedItem(R.id.menu_learn_the_theory);
    }

    /**
     * Hides every indicator, then shows the chosen one, stores the number and recreates so the new
     * theme applies from onCreate. Case 5, night mode, hides all and stores nothing. A number
     * outside 1 to 5 hides all indicators without recreating.
     */
    private void updateThemeSelection(int themeNumber) {
        View theme1Indicator = themePicker.findViewById(R.id.theme1_indicator);
        View theme2Indicator = themePicker.findViewById(R.id.theme2_indicator);
        View theme3Indicator = themePicker.findViewById(R.id.theme3_indicator);
        View theme4Indicator = themePicker.findViewById(R.id.theme4_indicator);

        theme1Indicator.setVisibility(View.GONE);
        theme2Indicator.setVisibility(View.GONE);
        theme3Indicator.setVisibility(View.GONE);
        theme4Indicator.setVisibility(View.GONE);

        switch (themeNumber) {
            case 1:
                theme1Indicator.setVisibility(View.VISIBLE);
                AppHelpers.setSelectedTheme(MainActivity.this, 1);
                recreate();
                break;

            case 2:
                theme2Indicator.setVisibility(View.VISIBLE);
                AppHelpers.setSelectedTheme(MainActivity.this, 2);
                recreate();
                break;

            case 3:
                theme3Indicator.setVisibility(View.VISIBLE);
                AppHelpers.setSelectedTheme(MainActivity.this, 3);
                recreate();
                break;

            case 4:
                theme4Indicator.setVisibility(View.VISIBLE);
                AppHelpers.setSelectedTheme(MainActivity.this, 4);
                recreate();
                break;

            case 5:
                recreate();
                break;
        }
    }

    /**
     * Drops the current screen's code, then rebuilds the new top screen as a fresh fragment and
     * checks its drawer item. For example, [0, 2, 22] becomes [0, 2] and shows a new
     * StatsFragment. When nothing is left, the default Back runs. An unknown code shortens the
     * list but leaves the screen as it is.
     */
    private void popBackStackFragment() {
        if (!backStack.isEmpty()) {
            backStack.remove(backStack.size() - 1);
        }
        if (!backStack.isEmpty()) {
            Fragment prevFragment = null;
            int prevFragmentIndex = backStack.get(backStack.size() - 1);
            switch (prevFragmentIndex) {
                case 0:
                    prevFragment = LearnFragment.newInstance(false);
                    navigationView.setCheckedItem(R.id.menu_learn_the_theory);
                    break;
                case 1:
                    prevFragment = ProfileFragment.newInstance();
                    navigationView.setCheckedItem(R.id.menu_my_profile);
                    break;
                case 2:
                    prevFragment = StatsFragment.newInstance();
                    navigationView.setCheckedItem(R.id.menu_statistics);
                    break;
                case 3:
                    prevFragment = CaseStudyFragment.newInstance();
                    navigationView.setCheckedItem(R.id.menu_cases_studies);
                    break;
                case 4:
                    prevFragment = createHomeFragment(this);
                    navigationView.setCheckedItem(R.id.menu_practice_tests);
                    break;
                case 5:
                    prevFragment = NewsFragment.newInstance();
                    navigationView.setCheckedItem(R.id.menu_what_is_new);
                    break;
                case 6:
                    prevFragment = SettingsFragment.newInstance();
                    navigationView.setCheckedItem(R.id.menu_settings);
                    break;
                // Search has no drawer item, so the checked item is left as it was.
                case 22:
                    prevFragment = SearchFragment.newInstance();
                    break;
            }

            if (prevFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_activity_view, prevFragment)
                        .commit();
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Downloads go to external storage, so nothing starts unless it is mounted; otherwise the user
     * gets an OK dialog.
     */
    private void prepareZipFile(int videosType, boolean assetsLink) {
        AppHelpers.logMessage(this,"prepareZipFile() videosType: " + videosType);

        String currentState = Environment.getExternalStorageState();
        if (!currentState.equals(Environment.MEDIA_MOUNTED)) {
            AppHelpers.logMessage(this, "no media mounted");
            AppHelpers.createOkDialog(this).show();
            return;
        }

        AppHelpers.logMessage(this, "media mounted");

        checkAndDownloadVideos(videosType, assetsLink);
    }

    /**
     * An existing file at the target path counts as finished or still downloading, so nothing new
     * starts. Otherwise free space is checked before choosing between the fallback link and the
     * signed-URL fetch.
     */
    private void checkAndDownloadVideos(int videosType, boolean assetsLink) {
        int requestCode = videoFiles[videosType].requestCode;
        String path = null;
        switch (requestCode) {
            case 7585: path = AppHelpers.getCombinedZipPath(this); break;
            case 7586: path = AppHelpers.getExtraVideosPath(this); break;
        }

        if (new File(path).exists()) {
            AppHelpers.logMessage(this, "either file is completed or it's being downloaded, but it exists");
        } else {
            AppHelpers.logMessage(this, "the file doesn't exist");
            long usableSpace = Environment.getExternalStorageDirectory().getUsableSpace();
            long sizeBytes = videoFiles[videosType].sizeBytes;
            // For the combined zip, 402348107 / 1000000 + 1 gives 403, the number of megabytes
            // shown in the dialog.
            if (usableSpace < sizeBytes) {
                AppHelpers.logMessage(this, "not enough space");
                // Required space in megabytes, rounded up
                AppHelpers.createNotEnoughSpaceDialog(this, (int) (sizeBytes / 1000000L + 1L)).show();
                return;
            }
            AppHelpers.logMessage(this, "enough space");
            // assetsLink is true only on the retry after a 403 from the service; it skips the
            // cloud function.
            if (assetsLink) {
                downloadFromAssetsLink(videosType);
            } else {
                new ResourceDownloader().startDownload(videosType);
            }
        }
    }

    // Relaunches this activity as the root of a fresh task
    private void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    /**
     * The callable's data is not read; the "result" string only gives the task a success value,
     * and failures come through getResult.
     */
    public static Task attributeReferral(FirebaseFunctions functions, String referrerUid) {
        Map<String, Object> map = new HashMap<>();
        map.put("referrer", referrerUid);
        return functions.getHttpsCallable("attributeReferral").call(map).continueWith(task -> {
            // getResult rethrows a failed call, so the returned task fails with it.
            task.getResult();
            return "result";
        });
    }

    /**
     * Sends a fixed newsletter consent of false and the app id with the new user's record;
     * onActivityResult treats a failure as fatal and restarts.
     */
    private static Task addUserExtraData(FirebaseFunctions functions) {
        Map<String, Object> map = new HashMap<>();
        map.put("newsletter_consent", Boolean.FALSE);
        map.put("app", "com.lanrizo.theorytest");
        return functions.getHttpsCallable("addExtraDataToUser").call(map).continueWith(task -> {
            // getResult rethrows a failed call, so the returned task fails with it.
            task.getResult();
            return "result";
        });
    }

    /**
     * Asks the cloud function to reset flags for app "AB" using the given time; callers get a task
     * that succeeds or fails with the call.
     */
    public static Task resetFlags(FirebaseFunctions functions, long time) {
        Map<String, Object> map = new HashMap<>();
        map.put("app", "AB");
        map.put("time", time);
        return functions.getHttpsCallable("resetFlags").call(map).continueWith(task -> {
            // getResult rethrows a failed call, so the returned task fails with it.
            task.getResult();
            return "result";
        });
    }

    /**
     * Same pattern as resetFlags, written with an anonymous Continuation: getResult in then
     * rethrows a failed call so the returned task fails too.
     */
    public static Task resetStatistics(FirebaseFunctions functions, long time) {
        Map<String, Object> map = new HashMap<>();
        map.put("app", "AB");
        map.put("time", time);
        return functions.getHttpsCallable("resetStatistics").call(map).continueWith(new Continuation() {
            @Override
            public String then(Task task) {
                task.getResult();
                return "result";
            }
        });
    }

    /**
     * Offers four providers in order: email, Apple (asking for email and name with an en_US
     * locale), Google and Facebook (email and public profile). The request code 3004 is matched in
     * onActivityResult.
     */
    public static void startSignIn(Activity activity) {
        AuthUI.IdpConfig[] providers = new AuthUI.IdpConfig[4];
        providers[0] = new AuthUI.IdpConfig.EmailBuilder().build();
        String[] permissions = {"email", "public_profile"};
        List<String> scopes = new ArrayList<>();
        scopes.add("email");
        scopes.add("name");
        Map<String, String> customParameters = new HashMap<>();
        customParameters.put("locale", "en_US");
        providers[1] = new AuthUI.IdpConfig.AppleBuilder().setScopes(scopes).setCustomParameters(customParameters).build();
        providers[2] = new AuthUI.IdpConfig.GoogleBuilder().build();
        providers[3] = new AuthUI.IdpConfig.FacebookBuilder().setPermissions(Arrays.asList(permissions)).build();
        activity.startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(Arrays.asList(providers))
                .setPrivacyPolicyUrl("https://www.app.example/privacy/").build(), 3004);
    }

    /**
     * Sends the secure URL with a random 12-character passphrase and the SHA-256 hex of the salt
     * constant plus that passphrase. parseDownloadLink turns the reply into a ReferralLink that
     * carries the video type.
     */
    private static Task<ReferralLink> fetchResourceUrl(FirebaseFunctions functions, int videosType) {
        String url = videoFiles[videosType].secureUrl;
        String passphrase = AppHelpers.generateRandomId(12);
        String passphraseHash = AppHelpers.sha256Hex("YOUR_PASSPHRASE_SALT" + passphrase);
        Map<String, Object> map = new HashMap<>();
        map.put("passphrase1", passphrase);
        map.put("passphrase2", passphraseHash);
        map.put("URL", url);
        return functions.getHttpsCallable("resourceURL2").call(map).continueWith(task -> parseDownloadLink(videosType, task));
    }

    /**
     * Static so it can run with any context and prefs. It does nothing when no uid is stored, and
     * handleReferralResult removes the uid after a successful call.
     */
    public static void sendReferrerIfPresent(Context context, SharedPreferences preferences) {
        String referrerUid = preferences.getString("referrer_uid", null);
        if (TextUtils.isEmpty(referrerUid)) {
            return;
        }
        attributeReferral(FirebaseFunctions.getInstance(), referrerUid)
                .addOnCompleteListener(task -> handleReferralResult(context, preferences, task));
    }

    /**
     * A null or empty installer name, as with a sideloaded install, returns false.
     */
    public static boolean isInstalledFromAmazon(Context context) {
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return !TextUtils.isEmpty(installerPackageName) && installerPackageName.startsWith("com.amazon");
    }

    /**
     * Runs as the continuation. getResult rethrows a failed call, and a missing "URL" or "doom"
     * field or a wrong type throws here too. Either way the task fails and onFunctionResult takes
     * its failure branch.
     */
    private static ReferralLink parseDownloadLink(int videosType, Task<HttpsCallableResult> task) {
        HashMap map = (HashMap) task.getResult().getData();
        String url = (String) map.get("URL");
        // Expiry time from the server plus 12 hours
        long expiry = (Long) map.get("doom") + 43200000L;
        return new ReferralLink(url, expiry, videosType);
    }

    /**
     * Uses the unsigned assets URL but the same request code, so the file name and prefs key match
     * a signed download.
     */
    private void downloadFromAssetsLink(int videosType) {
        String link = videoFiles[videosType].assetsUrl;
        int downloadRequestCode = videoFiles[videosType].requestCode;
        AppHelpers.logMessage(this,"(reserved download: using assets link) videos type: " + videosType + " (uri=" + link + ")");
        enqueueDownload(downloadRequestCode, link);
    }

    /**
     * Queues the request with the system DownloadManager into this app's external Downloads
     * folder, allowing metered and roaming networks and sending a Referer header. The returned id
     * identifies the download in DownloadManager queries.
     */
    public long enqueueDownloadManager(String downloadUrl, String outputFileName) {
        DownloadManager manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, outputFileName);

        request.addRequestHeader("Referer", "https://referer.app.example");
        Log.d("TTR", "Downloading started -> name " + outputFileName + ", uri " + uri);

        return manager.enqueue(request);
    }

    /**
     * The request code picks the output file name and the prefs key for the download id. The id is
     * committed before the service starts again with a new receiver, and the progress dialog then
     * tracks that id.
     */
    private void enqueueDownload(int requestCode, final String resourceURI) {
        String outputFileName = null;

        switch (requestCode) {
            case 7585: outputFileName = "combined.zip"; break;
            case 7586: outputFileName = "cgiExtraVideos.zip"; break;
        }

        final long downloadID = enqueueDownloadManager(resourceURI, outputFileName);

        switch (requestCode) {
            case 7585: {
                prefs.edit().putLong("all_videos_downloading_id", downloadID).commit();
            } break;
            case 7586: {
                prefs.edit().putLong("cgi_extra_videos_downloading_id", downloadID).commit();
            } break;
        }

        Intent startIntent = DownloadService.createIntent(MainActivity.this, new DownloadResultReceiver(new Handler()));
        androidx.core.content.ContextCompat.startForegroundService(MainActivity.this, startIntent);

        showDownloadDialog(downloadID);
    }

    /**
     * Any earlier dialog is removed first, so at most one dialog with this tag exists; it is full
     * screen and cannot be cancelled.
     */
    private void showDownloadDialog(long downloadId) {
        dismissDownloadDialog();

        DialogFragment dialog = DownloadFileDialog.newInstance(downloadId);
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "download_file_dialog_fragment");
    }

    private void dismissDownloadDialog() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment previousDialog = getSupportFragmentManager().findFragmentByTag("download_file_dialog_fragment");
        if (previousDialog != null) {
            trans.remove(previousDialog);
        }
        // commitAllowingStateLoss avoids the exception a normal commit throws after
        // onSaveInstanceState, which matters when the receiver calls this while the activity is in
        // the background.
        trans.commitAllowingStateLoss();
    }

}
