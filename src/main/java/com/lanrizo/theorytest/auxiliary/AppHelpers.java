/*
 * Static helpers for the app's UI, storage, notifications and outside links, all called through
 * the class name. The AlertDialog factories return dialogs unshown, and each one's show listener
 * colours its buttons with getThemeTextColor. Settings live in the "app_settings" preferences
 * file, which theme, night-mode and referrer helpers share. Two private files carry state between
 * calls: logMessage appends to the log file that readLogs reads, and readLinks, findLatestLink and
 * saveReferralLink share the JSON referral-link file. Reminder and notification helpers create the
 * channels before posting on newer Android versions, and most launch helpers check that an
 * activity can handle the intent, showing a toast if none can.
 */
package com.lanrizo.theorytest.auxiliary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentManager;

import app.sync.CloudSyncManager;
import com.lanrizo.theorytest.R;
import stats.AppStatistics;
import cloud.UserSession;
import app.theory.db.TheoryDatabase;
import login.SignInHelper;
import progress.TestProgress;

import com.lanrizo.theorytest.startscreen.MainActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.guide.ViewArticleActivity;

/**
 * Declared abstract and holding only static members, so it is used through the class name. Every
 * dialog factory returns its dialog without showing it; the caller must call show(), and only then
 * does the show listener recolour the buttons.
 */
public abstract class AppHelpers {

    /**
     * Builds a message-only dialog whose single Cancel button just dismisses it. Nothing else
     * happens on cancel, so work the caller started is not stopped by this dialog.
     */
    public static AlertDialog createCancelDialog(final Context c) {
        AlertDialog dialog = new AlertDialog.Builder(c)
                .setMessage(2131886250)
                .setNegativeButton("Cancel", (dialog1, which) -> dialog1.dismiss())
                .create();

        // Dialog buttons exist only once the dialog is shown, so their colour is set in the show
        // listener.
        dialog.setOnShowListener(d -> {
            TextView btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegative.setTextColor(getThemeTextColor(c));

        });
        return dialog;
    }

    /**
     * Built the same way as createCancelDialog with a different message resource. Only a Cancel
     * button is added; no retry action is wired here.
     */
    public static AlertDialog createRetryCancelDialog(final Context c) {
        AlertDialog dialog = new AlertDialog.Builder(c)
                .setMessage(2131886252)
                .setNegativeButton("Cancel", (dialog1, which) -> dialog1.dismiss())
                .create();

        dialog.setOnShowListener(d -> {
            TextView btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegative.setTextColor(getThemeTextColor(c));

        });
        return dialog;
    }

    /**
     * The first listener runs for the positive button and the second for the negative one, passed
     * straight to the builder, so any navigation or cleanup belongs to the caller. Both buttons
     * get the theme colour on show.
     */
    public static AlertDialog createOpenFullAppDialog(final Context context, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(2131886356)
                .setMessage(2131886355)
                .setPositiveButton("Open full app", onClickListener)
                .setNegativeButton("Continue to free app", onClickListener2)
                .create();
        dialog.setOnShowListener(d -> {
            TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setTextColor(getThemeTextColor(context));
            TextView btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegative.setTextColor(getThemeTextColor(context));
        });
        return dialog;
    }

    /**
     * messageResId must be a string resource id; the title is fixed. Anonymous classes are used
     * instead of lambdas, but the behaviour matches the other single-Cancel dialogs.
     */
    public static AlertDialog createHelpDialog(final Context c, int messageResId) {
        final AlertDialog dialog = new AlertDialog.Builder(c)
                .setTitle("Help")
                .setMessage(messageResId)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This dialog is the callback's parameter, which shadows the outer
                        // AlertDialog variable; both refer to the dialog whose button was clicked.
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Here dialog is the outer final AlertDialog captured by the anonymous listener,
                // not the onShow parameter.
                TextView btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setTextColor(AppHelpers.getThemeTextColor(c));
            }
        });
        return dialog;
    }

    /**
     * The message has two parts: the formatted test information, and, only when the full version
     * is not purchased, an upsell paragraph after a blank line. The purchase check is read once
     * and reused for both the text and the extra button, so they always agree.
     */
    public static AlertDialog createMockTestInfoDialog(Context context) {
        StringBuilder st = new StringBuilder();
        // The limit is kept in seconds and converted back to whole minutes for the format string:
        // 57 * 60 = 3420 seconds, and TimeUnit.SECONDS.toMinutes(3420) gives 57. The other format
        // arguments are fixed integers passed in this order.
        long timeLimitSec = 57 * 60;
        st.append(String.format(context.getString(2131886233), 50, TimeUnit.SECONDS.toMinutes(timeLimitSec), 43, 86));
        TheoryDatabase db = TheoryDatabase.getInstance(context);
        // Purchased here means every primary category counted by the database instance is
        // unlocked; see isFullVersionPurchased.
        boolean fullPurchased = isFullVersionPurchased(db);
        if (!fullPurchased) {
            st.append('\n').append('\n');
            st.append(context.getString(2131886421));
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Mock Test info")
                .setMessage(st.toString())
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        if (!fullPurchased) {
            // This button exists only for users without the full version, which is why
            // centerDialogText null-checks the positive button.
            builder.setPositiveButton("Full version", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The unlock sheet can only be opened from MainActivity; from any other
                    // context the listener does nothing of its own.
                    if (context instanceof MainActivity) {
                        ((MainActivity)context).showUnlockBottomSheet();
                        dialog.dismiss();
                    }
                }
            });
        }

        final AlertDialog dialog = builder.create();
        // Unlike the other factories, this one also centres the title and message text through
        // centerDialogText.
        dialog.setOnShowListener(d -> centerDialogText(dialog, context, d));
        return dialog;
    }

    /**
     * The second action sits on the neutral button, not the negative one, so the show listener
     * colours BUTTON_NEUTRAL. The first listener handles Close app and the second handles Got it.
     */
    public static AlertDialog createCloseAppDialog(Context context, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(2131886530)
                .setMessage(2131886529)
                .setPositiveButton("Close app", onClickListener)
                .setNeutralButton("Got it", onClickListener2)
                .create();
        dialog.setOnShowListener(d -> {
            TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setTextColor(getThemeTextColor(context));
            TextView btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            btnNeutral.setTextColor(getThemeTextColor(context));
        });
        return dialog;
    }

    /**
     * megabytes is passed as the format argument of getString, so it fills the placeholder in the
     * resource text. There is one OK button, coloured on show.
     */
    public static AlertDialog createNotEnoughSpaceDialog(final Context context, int megabytes) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.not_enough_space_message, megabytes))
                .setPositiveButton("OK", (dialog1, which) -> dialog1.dismiss())
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getThemeTextColor(context)));
        return dialog;
    }

    /**
     * Delegates to the statistics object; appStatistics must be non-null.
     */
    public static boolean isAllHptUnlocked(AppStatistics appStatistics) {
        return appStatistics.isAllHptUnlocked();
    }

    /**
     * Title and message both come from resources, and the single OK button only dismisses.
     */
    public static AlertDialog createOkDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(2131886493)
                .setMessage(2131886492)
                .setPositiveButton("OK", (dialog1, which) -> dialog1.dismiss())
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(AppHelpers.getThemeTextColor(context));
            }
        });
        return dialog;
    }

    /**
     * The request count fills the format string from the resource. The neutral button opens a
     * help-centre article through the Zendesk support UI, and its listener does not call dismiss
     * itself; the positive OK button does.
     */
    public static AlertDialog createRefundDialog(Context context, int recentNoRefundRequests) {
        String str = String.format(context.getString(2131886498), recentNoRefundRequests);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(2131886499)
                .setMessage(str)
                .setNeutralButton("Refund guide", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // builder takes the numeric article id, and show(context) starts the
                        // article screen from the given context.
                        ViewArticleActivity.builder(115005147553L)
                                .show(context);
                    }
                })
                .setPositiveButton("OK", (dialog1, which) -> dialog1.dismiss())
                .create();
        dialog.setOnShowListener(d -> {
            TextView btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            btnNeutral.setTextColor(getThemeTextColor(context));
            TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setTextColor(getThemeTextColor(context));
        });
        return dialog;
    }

    /**
     * Laid out like createUpdateDialog and differs only in its message resource; both label the
     * positive button Install and leave both actions to the caller's listeners.
     */
    public static AlertDialog createInstallDialog(Context context, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(2131886510)
                .setPositiveButton("Install", onClickListener)
                .setNegativeButton("Cancel", onClickListener2)
                .create();
        dialog.setOnShowListener(d -> {
            TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setTextColor(getThemeTextColor(context));
            TextView btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegative.setTextColor(getThemeTextColor(context));
        });
        return dialog;
    }

    /**
     * The caller's first listener runs on Install and the second on Cancel; neither is wrapped, so
     * dismissal beyond the dialog default is up to them.
     */
    public static AlertDialog createUpdateDialog(Context context, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(2131886511)
                .setPositiveButton("Install", onClickListener)
                .setNegativeButton("Cancel", onClickListener2)
                .create();
        dialog.setOnShowListener(d -> {
            TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setTextColor(getThemeTextColor(context));
            TextView btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegative.setTextColor(getThemeTextColor(context));
        });
        return dialog;
    }

    /**
     * Spinner style and indeterminate, and neither the back key nor an outside tap can cancel it.
     * The caller must dismiss it when the work ends or it stays on screen.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * The message shows the link, a blank line, then explanatory text. Share opens the system
     * chooser with the URL as plain text; Copy puts it on the clipboard and confirms with a short
     * toast. Both actions dismiss the dialog afterwards.
     */
    public static AlertDialog createShareInviteDialog(final Activity activity, final String shareUrl) {
        String message = shareUrl + "\n\n" + activity.getString(2131886590);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Invitation link")
                .setMessage(message)
                .setPositiveButton("Share Link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // from(activity) needs an Activity, which is why this factory takes one
                        // instead of a plain Context; startChooser launches the share sheet with
                        // the given title.
                        ShareCompat.IntentBuilder.from(activity)
                                .setType("text/plain")
                                .setChooserTitle("Share URL")
                                .setText(shareUrl)
                                .startChooser();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Copy Link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getSystemService with CLIPBOARD_SERVICE returns a ClipboardManager,
                        // hence the cast; the clip label is the text shown in the plain-text
                        // ClipData.
                        ClipboardManager clipboard = (ClipboardManager)activity
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Invitation link", shareUrl);
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(activity, "Link copied", Toast.LENGTH_SHORT);
                        toast.show();
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(getThemeTextColor(activity));
                TextView btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                btnNeutral.setTextColor(getThemeTextColor(activity));
            }
        });
        return dialog;
    }

    /**
     * A single OK button that only dismisses; the message comes from a resource.
     */
    public static AlertDialog createNoticeDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(2131886647)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(AppHelpers.getThemeTextColor(context));
            }
        });
        return dialog;
    }

    /**
     * Informational only: OK closes the dialog and does not cancel any link creation that
     * showSharingDialog started before showing it.
     */
    public static AlertDialog createLoadingDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Loading")
                .setMessage(2131886665)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(AppHelpers.getThemeTextColor(context));
            }
        });
        return dialog;
    }

    /**
     * errorMessage is shown verbatim as the message, and Done only dismisses.
     */
    public static AlertDialog createLoginFailedDialog(final Context context, String errorMessage) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Login failed")
                .setMessage(errorMessage)
                .setPositiveButton("Done", (dialog1, which) -> dialog1.dismiss())
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(AppHelpers.getThemeTextColor(context));
            }
        });
        return dialog;
    }

    /**
     * The Sign in button calls account.signIn() before dismissing, so the sign-in flow starts
     * while the dialog is still attached. Cancel only dismisses.
     */
    public static AlertDialog createSignInDialog(Context context, SignInHelper account) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Sign in")
                .setMessage(2131886663)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        account.signIn();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(AppHelpers.getThemeTextColor(context));
                TextView btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setTextColor(AppHelpers.getThemeTextColor(context));
            }
        });
        return dialog;
    }

    /**
     * Subtracts a fixed millisecond offset from the Unix clock and truncates to whole seconds, the
     * same arithmetic as toSince2001Seconds(System.currentTimeMillis()). Example: offset + 2500 ms
     * gives 2. Integer division rounds toward zero, so offset - 1500 ms gives -1 rather than -2.
     */
    public static long nowSince2001Seconds() {
        long time = System.currentTimeMillis();
        return (time - 978307200000L) / 1000;
    }

    /**
     * Case-sensitive substring test: "com.x.withhpt" gives true, "com.x.WithHpt" gives false. A
     * null id throws NullPointerException.
     */
    public static boolean isWithHptProduct(String productId) {
        return productId.contains("withhpt");
    }

    /**
     * Same substring rule with "full". An id containing both markers counts for this check and for
     * isWithHptProduct.
     */
    public static boolean isFullProduct(String productId) {
        return productId.contains("full");
    }

    /**
     * True only when neither marker appears, so it is the negation of isFullProduct or
     * isWithHptProduct. Example: "com.x.full" gives false and "com.x" gives true. trackReferral
     * uses it on the app's own package name.
     */
    public static boolean isPlainProductId(String productId) {
        return !productId.contains("full") && !productId.contains("withhpt");
    }

    /**
     * Signs out, then passes whatever user is now current to setZendeskIdentity and records the
     * event through logMessage, which writes to Crashlytics and to the local log file.
     */
    public static void signOutUser(Context context) {
        FirebaseAuth.getInstance().signOut();
        setZendeskIdentity(FirebaseAuth.getInstance().getCurrentUser());
        AppHelpers.logMessage(context, "User signed out");
    }

    /**
     * Sets the Zendesk identity from the user's email.
     */
    public static void setZendeskIdentity(FirebaseUser user) {
        // A null user leaves the current Zendesk identity as it was rather than clearing it.
        if (user != null) {
            Identity identity = new AnonymousIdentity.Builder()
                    .withEmailIdentifier(user.getEmail())
                    .build();
            Zendesk.INSTANCE.setIdentity(identity);
        }
    }

    /**
     * Link the user identifiers for Zendesk.
     */
    public static void linkZendeskIdentity() {
        // Reads the current user from UserSession instead of FirebaseAuth directly. The null rule
        // of setZendeskIdentity still applies.
        setZendeskIdentity(UserSession.Companion.getCurrentUser());
    }

    /**
     * Hashes the UTF-8 bytes of text and returns 64 lowercase hex characters. Any failure,
     * including a null argument, is wrapped in RuntimeException, so callers handle no checked
     * exception.
     */
    public static String sha256Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(text.getBytes("UTF-8"));
            byte[] hash = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < hash.length; ++i) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes "ff" instead
                // of "ffffffff".
                String hex = Integer.toHexString(hash[i] & 0xFF);
                // toHexString drops a leading zero, so values below 16 get a '0' prefix: 0x0a
                // gives "a", which is written as "0a", keeping exactly two characters per byte.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the zero-padded MD5 hex digest of the file, or null if it cannot be opened.
     */
    public static String md5OfFile(File file) {
        MessageDigest digest;
        try {
            // MD5 is an algorithm every Java platform must provide, so its absence is treated as
            // unrecoverable rather than as a null result.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("No MD5 algorithm", e);
        }
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
        // Reads in 8192-byte chunks, so large files are hashed without loading them whole into
        // memory.
        byte[] buffer = new byte[8192];
        try {
            int read;
            // read returns -1 at end of stream and, with a non-empty buffer, at least one byte
            // otherwise, so the loop stops only at end of file.
            while ((read = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes BigInteger read the digest as positive, but toString(16) drops
            // leading zeros. A digest starting 0x00 0x1f gives 30 characters, which %32s pads with
            // two spaces that then become zeros.
            String output = new BigInteger(1, md5sum).toString(16);
            return String.format("%32s", output).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends a "referral" analytics event with the value in a fixed currency and the referrer
     * string, and adds a Crashlytics breadcrumb. Unlike logDownloadFailure, it does not check the
     * analytics preference.
     */
    public static void logReferralEvent(Context context, double valueFull, String referrer) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        String currency = "GBP";
        params.putString("currency", currency);
        params.putDouble("value", valueFull);
        params.putString("referrer", referrer);
        firebaseAnalytics.logEvent("referral", params);
        FirebaseCrashlytics.getInstance().log("referral");
    }

    public static void logDownloadFailure(Context context, SharedPreferences prefs,
                                          int reason) {
        // Reason codes matched by none of the branches leave reasonString null. It is then logged
        // as the text "null" and put into the analytics bundle as a null string.
        String reasonString = null;
        if (reason == DownloadManager.ERROR_CANNOT_RESUME)
            reasonString = "Some possibly transient error occurred but we can't resume the download";
        else if (reason == DownloadManager.ERROR_DEVICE_NOT_FOUND)
            reasonString = "No external storage device was found";
        else if (reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS)
            reasonString = "The requested destination file already exists (the download manager will not overwrite an existing file)";
        else if (reason == DownloadManager.ERROR_FILE_ERROR)
            reasonString = "File error";
        else if (reason == DownloadManager.ERROR_HTTP_DATA_ERROR)
            reasonString = "An error receiving or processing data occurred at the HTTP level";
        else if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
            reasonString = "There was insufficient storage space";
        else if (reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS)
            reasonString = "There were too many redirects";
        else if (reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE)
            reasonString = "An HTTP code was received that download manager can't handle";
        else if (reason == DownloadManager.ERROR_UNKNOWN)
            reasonString = "Error unknown";
        else if (reason == 1010)
            reasonString = "The download has failed because of {NetworkPolicyManager} controls on the requesting application";

        // The local log is written whatever the analytics setting, so the failure is always on
        // record in Crashlytics and in the log file.
        logMessage(context, "download failed: reason int=" + reason + "; reason string=" + reasonString);

        // Analytics stays on unless this preference was explicitly stored as false; a missing key
        // counts as enabled.
        boolean analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putInt("reason_code", reason);
            params.putString("reason_text", reasonString);
            firebaseAnalytics.logEvent("download_failed", params);
        }
    }

    /**
     * Reads the shared "app_settings" file, also used by the theme and referrer helpers; a missing
     * key means night mode is off.
     */
    public static boolean isNightModeOn(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("night_mode_is_on", false);
    }

    public static void setNightMode(Context context, boolean on) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("night_mode_is_on", on);
        // commit() writes to disk synchronously on the calling thread before returning; its
        // boolean success result is ignored.
        editor.commit();
    }

    public static void setSelectedTheme(Context context, int theme) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("selected_theme", theme);
        // Stores the raw theme code. getThemeStyleRes maps 1, 2 and 4 to their own styles and
        // anything else to a fallback, and getSelectedTheme returns 3 when nothing was stored.
        editor.commit();
    }

    /**
     * Resolves one fixed colour attribute from the context's styling, so the result depends on
     * which context is passed, such as an activity with its own theme. If the attribute gives no
     * colour, getColor returns the default 0. recycle() hands the TypedArray back to the
     * framework, so it must not be touched afterwards.
     */
    public static int getThemeTextColor(Context context) {
        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = context.obtainStyledAttributes(typedValue.data, new int[] { 2130968826 });
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    /**
     * Builds a path in the app-specific external Downloads directory. getExternalFilesDir returns
     * null when shared storage is unavailable, and toString then throws NullPointerException. The
     * name is joined with a literal '/'.
     */
    public static String getExtraVideosPath(Context context) {
        String exSdCard = Environment.DIRECTORY_DOWNLOADS;
        File file = context.getExternalFilesDir(exSdCard);
        String path = file.toString() + "/cgiExtraVideos.zip";
        return path;
    }

    /**
     * Same directory rule as getExtraVideosPath, with a different file name.
     */
    public static String getCombinedZipPath(Context context) {
        String exSdCard = Environment.DIRECTORY_DOWNLOADS;
        File file = context.getExternalFilesDir(exSdCard);
        String path = file.toString() + "/combined.zip";
        return path;
    }

    public static void scheduleReminder(Context context) {
        // NotificationChannel exists only from API 26, and from then on notifications need a
        // channel, so the channels are created before the alarm is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels(context);
        }

        // DateUtils.DAY_IN_MILLIS is 86,400,000, so the alarm time is 432,000,000 ms after now.
        long futureInMillis = System.currentTimeMillis() + 5 * DateUtils.DAY_IN_MILLIS;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent p1 = AppHelpers.createReminderIntent(context);
        // RTC does not wake a sleeping device; the alarm is delivered at the next wake after the
        // set time. Every call builds a PendingIntent with the same request code and component, so
        // a new call replaces the pending reminder instead of adding another.
        alarmManager.set(AlarmManager.RTC, futureInMillis, p1);
    }

    public static PendingIntent createReminderIntent(Context context) {
        // The notification is built now and carried as an extra, so its text and tap action are
        // fixed when the reminder is scheduled; NotificationPublisher receives it together with
        // the id.
        Notification reminder = AppHelpers.createReminderNotification(context);
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        int reminderID = 11;
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, reminderID);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, reminder);
        PendingIntent reminderIntent = null;
        // From API 31 every PendingIntent must declare its mutability, so FLAG_MUTABLE is passed.
        // Earlier versions use FLAG_UPDATE_CURRENT, so the new extras replace those of an existing
        // matching PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            reminderIntent = PendingIntent.getBroadcast(context, 12, notificationIntent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            reminderIntent = PendingIntent.getBroadcast(context, 12, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return reminderIntent;
    }

    public static Notification createReminderNotification(Context context) {
        // The channel id matches the default channel made in createNotificationChannels, which
        // scheduleReminder creates before this is called.
        String channelId = "com.lanrizo.theorytest.DEFAULT_CHANNEL_ID";
        String contentTitle = "THEORY TEST";
        int smallIcon = 2131231305;
        // The code point lies outside the Basic Multilingual Plane, so Character.toChars returns a
        // surrogate pair and the resulting String has length 2.
        String smiley = new String(Character.toChars(0x1F680));
        // Same accent colour as the sync and download-failed notifications.
        int color = Color.parseColor("#607D8B");
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(contentTitle)
                .setContentText("You've been out for a while!  Did you past your test? " + smiley)
                .setAutoCancel(true)
                .setColor(color);
        // Tapping opens MainActivity with a boolean extra marking that the launch came from this
        // notification; setAutoCancel removes the notification on that tap.
        Intent viewIntent = new Intent(context, MainActivity.class);
        viewIntent.putExtra("one_week_no_use_notification", true);
        PendingIntent viewPendingIntent = null;
        // Same mutability rule as createReminderIntent. Request code 0 applies to this activity
        // PendingIntent, which is separate from the broadcast one because the types differ.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent,
                    PendingIntent.FLAG_MUTABLE);
        }
        else {
            viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(viewPendingIntent);
        return builder.build();
    }

    /**
     * Opens a store search for the publisher. queryIntentActivities confirms that some activity
     * handles the market URI before starting it, so startActivity is not reached without a
     * handler; otherwise a long toast appears.
     */
    public static void openPublisherPage(Context context) {
        Uri marketUri = Uri.parse("market://search?q=pub:" + "Example Publisher");
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        // NEW_TASK lets the activity start from a non-Activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        }
        else {
            String message = "Google Play not found";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, message, duration);
            toast.show();
        }
    }

    /**
     * A null user counts as verified, so only a signed-in user with an unverified email triggers
     * sending. The result arrives asynchronously and goes to handleVerificationResult.
     */
    public static void checkEmailVerification(final Context context) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        boolean isEmailVerified = firebaseUser == null || firebaseUser.isEmailVerified();
        if (!isEmailVerified) {
            Task<Void> task = firebaseUser.sendEmailVerification();
            task.addOnCompleteListener(t -> handleVerificationResult(context, t));
        }
    }

    /**
     * One OK button that only dismisses; the message comes from a resource.
     */
    public static AlertDialog createConfirmDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(2131886108)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(AppHelpers.getThemeTextColor(context));
            }
        });
        return dialog;
    }

    /**
     * The only button runs the caller's listener. There is no cancel button, so the back key or an
     * outside tap is the only way to close the dialog without starting.
     */
    public static AlertDialog createStartDownloadDialog(final Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(2131886109)
                .setPositiveButton("Start download", onClickListener)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(AppHelpers.getThemeTextColor(context));
            }
        });
        return dialog;
    }

    /**
     * A single OK button that only dismisses; retrying the download is left to the caller.
     */
    public static AlertDialog createDownloadErrorDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(2131886244)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(AppHelpers.getThemeTextColor(context));
            }
        });
        return dialog;
    }

    /**
     * Same shape as createStartDownloadDialog with a different message resource.
     */
    public static AlertDialog createStartDownloadPrompt(final Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(2131886245)
                .setPositiveButton("Start download", onClickListener)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(AppHelpers.getThemeTextColor(context));
            }
        });
        return dialog;
    }

    /**
     * True when the link's refresh time falls before five minutes from now, including times
     * already past. Example: now = 1,000,000 ms gives a margin of 1,300,000, so a refresh time of
     * 1,200,000 is expiring and 1,300,000 is not. The refresh time is compared as Unix
     * milliseconds.
     */
    public static boolean isLinkExpiringSoon(ReferralLink link) {
        long now = System.currentTimeMillis();
        long fiveMinutes = 1000 * 60 * 5;
        long referralValidityMargin = now + fiveMinutes;
        return link.getRefreshTime() < referralValidityMargin;
    }

    /**
     * Inverse of toSince2001Seconds up to truncation: toSince2001Seconds(offset + 1999) is 1, and
     * toUnixMillis(1) is offset + 1000, so the 999 ms remainder is lost.
     */
    public static long toUnixMillis(long secondsSince2001) {
        return secondsSince2001 * 1000 + 978307200000L;
    }

    public static long toSince2001Seconds(long unixMillis) {
        return (unixMillis - 978307200000L) / 1000;
    }

    /**
     * Access is full when the unlocked count equals the total for the set queried with flag true
     * and, if the database has secondary categories, also for the set queried with false. Equal
     * counts of zero also count as full. The static counters on db.database are used here, while
     * isFullVersionPurchased uses instance counters and ignores the secondary set.
     */
    public static boolean hasFullAccessActive(TheoryDatabase db) {
        boolean res;
        boolean primary = TheoryDatabase.countUnlockedPrimaryCategories(db.database, true) == TheoryDatabase.countPrimaryCategories(db.database, true);
        if (db.hasSecondaryCategories())  {
            boolean secondary = TheoryDatabase.countUnlockedPrimaryCategories(db.database, false) == TheoryDatabase.countPrimaryCategories(db.database, false);
            res = primary && secondary;
        }
        else {
            res = primary;
        }
        return res;
    }

    /**
     * Each message goes to Crashlytics and is appended to the private file that readLogs reads
     * back, prefixed with a timestamp to the millisecond. Write failures are ignored, so logging
     * never passes an IOException to the caller.
     */
    public static void logMessage(Context context, String message) {
        FirebaseCrashlytics.getInstance().log(message);

        String filename = "logs_file.txt";
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context
                    .openFileOutput(filename, Context.MODE_PRIVATE | Context.MODE_APPEND));
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            String stringDate = dateFormat.format(new Date());
            outputStreamWriter.write(stringDate + ": " + message + "\n");
            outputStreamWriter.close();
        } catch (IOException e) {
        }
    }

    /**
     * Exact match after lowercasing, so "HUAWEI" and "Huawei" both match, but a manufacturer
     * string with extra words does not.
     */
    public static boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER;
        String lowerCase = manufacturer.toLowerCase();
        return TextUtils.equals(lowerCase,"huawei");
    }

    private static int getNotificationIconRes() {
        return 2131231297;
    }

    /**
     * Equal counts, including 0 of 0, mean purchased. This check decides the upsell text and
     * button in createMockTestInfoDialog.
     */
    public static boolean isFullVersionPurchased(TheoryDatabase db) {
        int count = db.countUnlockedPrimaryCategoriesInstance();
        int maxCount = db.countPrimaryCategoriesInstance();
        return count == maxCount;
    }

    public static String buildReferrerString(Context context) {
        StringBuilder builder = new StringBuilder();
        // The stored list comes from "referrer_string" in app_settings. When it is missing or
        // empty, only this app's package name is returned.
        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        String oldReferrers = prefs.getString("referrer_string", "");
        if (!TextUtils.isEmpty(oldReferrers)) {
            // Keeps only the com.lanrizo entries from the stored list, each followed by "@@@".
            // This app's own package is always appended last. Example: stored
            // "com.lanrizo.a@@@other" with package p gives "com.lanrizo.a@@@p". Duplicates are not
            // removed.
            String[] array = oldReferrers.split("@@@");
            for (String item : array) {
                if (item.startsWith("com.lanrizo")) {
                    builder.append(item);
                    builder.append("@@@");
                }
            }
        }
        builder.append(context.getPackageName());
        return builder.toString();
    }

    /**
     * Builds an HTML body with store links per platform, converts it through fromHtmlText and
     * offers it through an email chooser. The mailto URI has an empty address, so the user picks
     * the recipient in the mail app.
     */
    public static void sendAppShareEmail(Context context, String title, String appleId,
                                         String appleMacId, String googlePlayUrl, String amazonUrl) {
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        StringBuilder text = new StringBuilder();
        text.append("<h2>");
        text.append(title);
        text.append("</h2>\n");

        String campaignRef = "android";
        text.append("<b>For your iPhone/iPad</b><br/>");
        text.append("View <a href=\"itms-apps://itunes.apple.com/gb/app/id");
        text.append(appleId);
        text.append("?mt=8&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=");
        text.append(campaignRef);
        text.append("\">on the App Store</a><br/>");
        text.append("View <a href=\"https://itunes.apple.com/gb/app/id");
        text.append(appleId);
        text.append("?mt=8&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=");
        text.append(campaignRef);
        text.append("\">in web browser</a><br/><br/>");

        // The Mac section appears only when a Mac id is given. The iPhone section is always
        // written, even when appleId is empty.
        if (!TextUtils.isEmpty(appleMacId)) {
            text.append("<b>For your Mac</b><br/>");
            text.append("View <a href=\"macappstore://itunes.apple.com/gb/app/id");
            text.append(appleMacId);
            text.append("?mt=12&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=");
            text.append(campaignRef);
            text.append("\">on the Mac App Store</a><br/>");
            text.append("View <a href=\"https://itunes.apple.com/gb/app/id");
            text.append(appleMacId);
            text.append("?mt=12&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=");
            text.append(campaignRef);
            text.append("\">in web browser</a><br/><br/>");
        }
        text.append("<b>For your Android</b><br/>");
        text.append("View <a href=\"");
        text.append(googlePlayUrl);
        text.append("\">on Google Play</a><br/>");
        text.append("View <a href=\"");
        text.append(amazonUrl);
        text.append("\">on Amazon</a><br/>");
        Spanned res = fromHtmlText(text.toString());
        // The Spanned is put as a CharSequence extra, so receivers get styled text and links
        // instead of raw HTML tags.
        emailIntent.putExtra(Intent.EXTRA_TEXT, res);

        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without an email client a toast is shown, so startActivity is only called when some app
        // can handle the intent.
        if (context.getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
            context.startActivity(Intent.createChooser(emailIntent, "Send email"));
        } else {
            Toast toast = Toast.makeText(context, "No email client found", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, and that exception is
     * the only signal used; the returned info is discarded.
     */
    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void shareOnTwitter(Context context, String message) {
        if (context == null) {
            return; // no context
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        String TWITTER_PACKAGE_NAME = "com.twitter.android";
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents with the DEFAULT
        // category, the ones startActivity could resolve.
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo app : activityList) {
            // The first share target whose package starts with the app's package name is used, and
            // setting the explicit class skips the chooser.
            if (app.activityInfo.packageName.startsWith(TWITTER_PACKAGE_NAME)) {
                final ActivityInfo activity = app.activityInfo;
                intent.setClassName(activity.packageName, activity.name);
                context.startActivity(intent);
                return;
            }
        }
        // No Twitter app: fall back to the web intent
        Intent webIntent = new Intent();
        webIntent.putExtra(Intent.EXTRA_TEXT, message);
        webIntent.setAction(Intent.ACTION_VIEW);
        // The message is URL-encoded for the query string and is also put in EXTRA_TEXT.
        webIntent.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + urlEncode(message)));
        context.startActivity(webIntent);
    }

    /**
     * Uses the low-importance channel and the icon from getNotificationIconRes. No content intent
     * is set, so tapping it opens nothing.
     */
    public static Notification createSyncNotification(Context context) {
        String channelId = "com.lanrizo.theorytest.LOW_IMPORTANCE_CHANNEL_ID";
        int smallIcon = getNotificationIconRes();
        int color = Color.parseColor("#607D8B");
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle("THEORY TEST")
                .setContentText("Synchronization in progress")
                .setAutoCancel(true)
                .setColor(color);
        return builder.build();
    }

    /**
     * Anonymous accounts count as not signed in. showSharingDialog and getAccountStateColorRes
     * depend on this result.
     */
    public static boolean isSignedIn() {
        FirebaseUser user = UserSession.Companion.getCurrentUser();
        boolean signedIn =  ((user != null) && (!user.isAnonymous()));
        return signedIn;
    }

    /**
     * Draws each character independently and uniformly from 62 letters and digits using
     * SecureRandom; length 8 gives 62^8 possible ids. Length 0 gives an empty string, and a
     * negative length makes the StringBuilder constructor throw.
     */
    public static String generateRandomId(int length) {
        Random random = new SecureRandom();
        final String charset = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(charset.length());
            sb.append(charset.charAt(index));
        }
        return sb.toString();
    }

    /**
     * There are three paths: a user who is not signed in gets the sign-in dialog; a signed-in user
     * without a stored "sharing_url" starts link creation and sees a loading notice; otherwise the
     * stored URL is offered for sharing.
     */
    public static void showSharingDialog(Activity activity,
            SignInHelper account, SharedPreferences prefs) {
        if (!AppHelpers.isSignedIn()) {
            AppHelpers.createSignInDialog(activity, account).show();
        }
        else {
            String url = prefs.getString("sharing_url", null);
            if (TextUtils.isEmpty(url)) {
                // Link creation is started before the loading dialog is shown. The dialog does not
                // wait for the link, and this method does not close it.
                CloudSyncManager.createReferralLink(activity, prefs);
                AppHelpers.createLoadingDialog(activity).show();
            }
            else {
                AppHelpers.createShareInviteDialog(activity, url).show();
            }
        }
    }

    /**
     * Channels are created first on API 26 and later. The fixed id 111 means repeated calls
     * replace one notification rather than stacking new ones.
     */
    public static void showNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels(context);
        }
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int oneTimeID = 111;
        mNotificationManager.notify(oneTimeID,
                createDownloadFailedNotification(context));
    }

    /**
     * Null becomes an empty string. URLEncoder uses form encoding, so a space becomes '+' and '&'
     * becomes "%26": "a b&c" encodes to "a+b%26c".
     */
    public static String urlEncode(String s) {
        if (s == null) return "";
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Needs API 26, which both callers check. It creates default, low and high importance channels
     * whose ids match those used by the notification builders here. Re-creating an existing
     * channel does not change its importance, so repeated calls leave user settings as they are.
     */
    public static void createNotificationChannels(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The user-visible name of the channel.
        String channelName = "Default channel";
        String channelId = "com.lanrizo.theorytest.DEFAULT_CHANNEL_ID";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The same local variables are reused for each channel. Each NotificationChannel takes its
        // values when constructed, so the reassignments below do not change it.
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
        channelName = "Low importance channel";
        channelId = "com.lanrizo.theorytest.LOW_IMPORTANCE_CHANNEL_ID";
        importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel3 = new NotificationChannel(channelId, channelName, importance);
        channelName = "High importance channel";
        channelId = "com.lanrizo.theorytest.HIGH_IMPORTANCE_CHANNEL_ID";
        importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel2 = new NotificationChannel(channelId, channelName, importance);

        mNotificationManager.createNotificationChannel(mChannel);
        mNotificationManager.createNotificationChannel(mChannel3);
        mNotificationManager.createNotificationChannel(mChannel2);
    }

    /**
     * Targets the high-importance channel. PRIORITY_MAX gives similar prominence before API 26,
     * where channels do not apply, and VISIBILITY_PUBLIC shows the full content on the lock
     * screen.
     */
    public static Notification createDownloadFailedNotification(Context context) {
        String channelId = "com.lanrizo.theorytest.HIGH_IMPORTANCE_CHANNEL_ID";
        int color = Color.parseColor("#607D8B");
        int smallIcon = 2131231305;
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle("Download failed")
                .setContentText("You can retry by going to Settings and clicking on Restore purchases")
                .setAutoCancel(true)
                .setColor(color)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        return builder.build();
    }

    /**
     * zenDeskId starts the body, followed by device and OS details. The app version is added only
     * when the package info is found; otherwise it is left out without notice.
     */
    public static void sendSupportEmail(Context context, String zenDeskId) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@helpdesk.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(2131886544));

        String bodyText = zenDeskId +
        "\n\n\n" +
        "Important information for technical support:" + "\n" +
                "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                "Android version: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            bodyText += "\n" + "App version: " + version;
        } catch (PackageManager.NameNotFoundException e) {
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // As in sendAppShareEmail, a toast replaces the chooser when no email client can handle
        // the intent.
        if (context.getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
            context.startActivity(Intent.createChooser(emailIntent, "Send email"));
        }
        else {
            Toast toast = Toast.makeText(context, "No email client found", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Builds a web URL with id as its raw query string and opens it; NEW_TASK allows a
     * non-Activity context.
     */
    public static void openFacebookPage(Context context, String id) {
        Uri uri = Uri.parse("https://www.facebook.com/n/?" + id);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Complete when the two counts are equal, so progress with no items (0 of 0) counts as
     * complete.
     */
    public static boolean isProgressComplete(TestProgress progress) {
        return progress.getCompletedCount() == progress.getItemCount();
    }

    /**
     * setPackage targets the app directly, and startActivity throws when that app is missing,
     * which sends control to the browser fallback below.
     */
    public static void openInstagramPage(Context context) {
        Uri uri = Uri.parse("http://instagram.com/_u/exampleaccount");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.instagram.android");
        try {
            context.startActivity(intent);
        } catch (Exception e1) {
            // Instagram app absent
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/exampleaccount"));
                context.startActivity(browserIntent);
            } catch (Exception e2) {
                // no app can open the link
                Toast toast = Toast.makeText(context, "Action is not possible", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Appends the log file line by line to the caller's builder, ending every line with '\n'. A
     * missing file or a read error is ignored. "No logs" is added only when the builder is still
     * empty afterwards, so a caller passing non-empty text never gets that placeholder.
     */
    public static void readLogs(Context context, StringBuilder text) {
        String filename = "logs_file.txt";
        try {
            InputStream inputStream = context.openFileInput(filename);
            if (inputStream != null) {
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(isr);
                String nextString = "";

                while ((nextString = reader.readLine()) != null) {
                    text.append(nextString);
                    text.append('\n');
                }
                inputStream.close();
            }
        } catch (IOException e) {
        }
        if (text.length() <= 0) {
            text.append("No logs");
        }
    }

    /**
     * General form of getThemeTextColor for any attribute id; an attribute with no colour gives 0.
     */
    public static int getThemeColorAttr(Context context, int res) {
        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = context.obtainStyledAttributes(typedValue.data, new int[] { res });
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    /**
     * Always returns true. The referral is broadcast with value 0.0 only when a referrer is
     * present and this app's package name contains "full" or "withhpt".
     */
    public static boolean trackReferral(Context context, String referrer) {
        if (!TextUtils.isEmpty(referrer) && !AppHelpers.isPlainProductId(context.getPackageName())) {
            AppHelpers.broadcastReferralEvent(context, referrer, 0.0);
        }
        return true;
    }

    public static void broadcastReferralEvent(Context context, String referrer,
                                               double value) {
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        // The referrer is a "@@@"-separated list. Only entries starting with com.lanrizo are kept,
        // in their original order.
        String[] sarray = referrer.split("@@@");
        List<String> packageNames = new ArrayList<>(sarray.length);
        for (String item : sarray) {
            if (item.startsWith("com.lanrizo")) {
                packageNames.add(item);
            }
        }
        // Rejoins the entries with no trailing separator. Example:
        // "com.lanrizo.a@@@x@@@com.lanrizo.b" becomes "com.lanrizo.a@@@com.lanrizo.b", and that
        // same string goes to both apps.
        StringBuilder newReferrer = new StringBuilder();
        for (int i = 0; i < packageNames.size(); ++i) {
            String item = packageNames.get(i);
            if (i != packageNames.size()-1) {
                newReferrer.append(item);
                newReferrer.append("@@@");
            }
            else {
                newReferrer.append(item);
            }
        }
        // Each broadcast carries an explicit package, so only that app receives it; an app listed
        // twice receives it twice. When no entry starts with the prefix, nothing is sent.
        for (String packageName : packageNames) {
            Intent intent = new Intent();
            intent.setAction("com.lanrizo.broadcast.SEND_EVENT_ACTION_ONE");
            intent.setPackage(packageName);
            intent.putExtra("referral_event_value", value);
            intent.putExtra("referral_event_referrer", newReferrer.toString());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Maps the stored theme code to a style resource: 1, 2 and 4 each have their own style, and
     * every other value, including the default 3, gets the last one.
     */
    public static int getThemeStyleRes(Context context) {
        int selectedTheme = AppHelpers.getSelectedTheme(context);
        int resId = 0;
        if (selectedTheme == 1) {
            resId = 2131952448;
        }
        else if (selectedTheme == 2) {
            resId = 2131952841;
        }
        else if (selectedTheme == 4) {
            resId = 2131952004;
        }
        else {
            resId = 2131951907;
        }
        return resId;
    }

    public static int getSelectedTheme(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "app_settings", Context.MODE_PRIVATE);
        // 3 is returned when nothing has been saved, and isSystemTheme treats that value as the
        // system theme.
        int selectedTheme = prefs.getInt("selected_theme", 3);
        return selectedTheme;
    }

    public static boolean isSystemTheme(Context context) {
        return AppHelpers.getSelectedTheme(context) == 3;
    }

    /**
     * Three states each give their own colour resource: not signed in, signed in with an upgraded
     * Firestore version, and signed in without one.
     */
    public static int getAccountStateColorRes(SharedPreferences prefs) {
        int res = 0;
        if (!AppHelpers.isSignedIn()) {
            res = 2131099745;
        }
        else {
            boolean upgraded = AppHelpers.isFirestoreUpgraded(prefs);
            if (upgraded) {
                res = 2131099707;
            }
            else {
                res = 2131099744;
            }
        }
        return res;
    }

    public static boolean isFirestoreUpgraded(SharedPreferences prefs) {
        // A missing key defaults to 1, so only a stored value of 2 or more counts as upgraded.
        int maxVersion = prefs.getInt("max_firestore_version", 1);
        return maxVersion > 1;
    }

    /**
     * Shows a new FeedbackDialogFragment under a fixed tag. No existing fragment with that tag is
     * looked up, so each call adds another.
     */
    public static void showFeedbackDialog(AppCompatActivity hostActivity) {
        FragmentManager fm = hostActivity.getSupportFragmentManager();
        String TAG = "feedback_dialog_fragment";
        FeedbackDialogFragment frag = new FeedbackDialogFragment();
        frag.show(fm, TAG);
    }

    /**
     * Opens this app's own store page and shows a long toast when no activity handles the market
     * URI.
     */
    public static void openGooglePlay(Context context) {
        Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        }
        else {
            String message = "Google Play not found";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, message, duration);
            toast.show();
        }
    }

    /**
     * The http URL lets a browser handle it when no store app is installed, which also satisfies
     * the handler check.
     */
    public static void openAmazonStore(Context context) {
        Uri marketUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        }
        else {
            String message = "Amazon Client not found";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, message, duration);
            toast.show();
        }
    }

    public static void openAppOrStore(Context context, String appPackageName, String referrerPackage) {
        // Launch the app if installed, otherwise open its store page
        // A non-null launch intent means the app is installed and launchable, and only then is the
        // store skipped.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
        if (intent == null) {
            Uri marketUri = null;
            if (MainActivity.isInstalledFromAmazon(context)) {
                marketUri = Uri.parse("amzn://apps/android?p=" + appPackageName);
            }
            else if (TextUtils.isEmpty(referrerPackage)) {
                marketUri = Uri.parse("market://details?id=" + appPackageName);
            }
            else {
                marketUri = Uri.parse("market://details?id=" + appPackageName + "&referrer="
                        + referrerPackage);
            }
            intent = new Intent(Intent.ACTION_VIEW, marketUri);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checks whichever intent was chosen, launch or store, before starting it; if no activity
        // can handle it, a short toast appears instead.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        }
        else {
            String message = "Action is not supported";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, message, duration);
            toast.show();
        }
    }

    /**
     * A missing file gives an empty list. A file with no JSON content makes Gson return null
     * instead.
     */
    public static List<ReferralLink> readLinks(Context context) {
        // Returned when the file cannot be opened or read, since FileNotFoundException is an
        // IOException.
        List<ReferralLink> list = new ArrayList<>();
        String filename = "lnks2.txt";
        try {
            InputStream inputStream = context.openFileInput(filename);
            if (inputStream != null) {
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(isr);
                String nextString = "";
                StringBuilder builder = new StringBuilder();
                // Lines are rejoined with '\n', which Gson treats as whitespace between JSON
                // tokens.
                while ((nextString = reader.readLine()) != null) {
                    builder.append(nextString);
                    builder.append('\n');
                }
                inputStream.close();
                String text = builder.toString();

                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<ReferralLink>>() {
                }.getType();
                // Parses the whole text as a JSON array of ReferralLink through the TypeToken, so
                // the generic element type survives erasure.
                return gson.fromJson(text, listType);
            }
        } catch (IOException e) {
        }

        return list;
    }

    /**
     * Keeps the links whose bonus equals referrerBonus and returns the one with the greatest
     * refresh time. On a tie the earlier entry in the file wins, because only a strictly greater
     * time replaces it. No match gives null.
     */
    public static ReferralLink findLatestLink(Context context, int referrerBonus) {
        ReferralLink latestLink = null;
        List<ReferralLink> links = readLinks(context);
        ArrayList<ReferralLink> filteredLinks = new ArrayList<>();
        for (ReferralLink link : links) {
            int bonusAccesses = link.getBonusAccesses();
            if (bonusAccesses == referrerBonus) {
                filteredLinks.add(link);
            }
        }

        if (filteredLinks.size() > 0) {
            latestLink = filteredLinks.get(0);
            long latestRefreshTime = latestLink.getRefreshTime();
            for (int i = 1; i < filteredLinks.size(); ++i) {
                ReferralLink link = filteredLinks.get(i);
                long refreshTime = link.getRefreshTime();
                if (refreshTime > latestRefreshTime) {
                    latestRefreshTime = refreshTime;
                    latestLink = link;
                }
            }
        }

        return latestLink;
    }

    /**
     * Removes stored links that have the new link's bonus value, appends the new one and rewrites
     * the whole file, so after a save exactly one entry has that bonus value.
     */
    public static void saveReferralLink(Context context, ReferralLink newLink) {
        // Any IOException while reading or writing is swallowed, and the save is dropped without
        // notice to the caller.
        try {
            List<ReferralLink> links = readLinks(context);
            ArrayList<ReferralLink> linksToDelete = new ArrayList<>();
            for (ReferralLink linkObject : links) {
                int bonusAccesses = newLink.getBonusAccesses();
                if (bonusAccesses == linkObject.getBonusAccesses()) {
                    linksToDelete.add(linkObject);
                }
            }

            if (linksToDelete.size() > 0) {
                // The collected objects are the list's own instances, so removeAll finds them even
                // if ReferralLink keeps identity equality.
                links.removeAll(linksToDelete);
            }

            links.add(newLink);
            Gson gson = new Gson();
            String json = gson.toJson(links);
            String filename = "lnks2.txt";
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context
                    .openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(json);
            outputStreamWriter.close();
        } catch (IOException e) {
        }
    }

    public static Spanned fromHtmlText(String text) {
        // FROM_HTML_MODE_LEGACY separates block elements with blank lines, as the older
        // single-argument form did; this overload is available from API 24.
        Spanned spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        return spanned;
    }

    /**
     * On success the message is logged and shown as a short toast; on failure it is only logged.
     */
    private static void handleVerificationResult(Context context, Task<Void> task) {
        if (task.isSuccessful()) {
            String message = "Verification email sent";
            AppHelpers.logMessage(context, message);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        else {
            String message = "Sending verification email: error";
            AppHelpers.logMessage(context, message);
        }
    }

    /**
     * Centres the title and message when those views are found, then colours the buttons. The
     * negative button is always added by createMockTestInfoDialog, while the positive one is added
     * only without the full version, hence the null check.
     */
    private static void centerDialogText(AlertDialog dialog, final Context context, DialogInterface d) {
        TextView titleText = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        if (titleText != null) {
            titleText.setGravity(Gravity.CENTER);
        }
        TextView bodyText = dialog.findViewById(android.R.id.message);
        if (bodyText != null) {
            bodyText.setGravity(Gravity.CENTER);
        }
        TextView btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextColor(AppHelpers.getThemeTextColor(context));
        TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnPositive != null) {
            btnPositive.setTextColor(AppHelpers.getThemeTextColor(context));
        }
    }
}
