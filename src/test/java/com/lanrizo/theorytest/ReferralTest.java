package com.lanrizo.theorytest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import app.sync.CloudSyncManager;
import app.theory.db.TheoryDatabase;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.*;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanrizo.theorytest.auxiliary.AppHelpers;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    private String served; // the install referrer the Play Store gives

    @Before
    public void setUp() throws Exception {
        Field f = TheoryDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The referral broadcasts sent, as "package referrer value". */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            out.add(i.getPackage() + " " + i.getStringExtra("referral_event_referrer") + " " + i.getDoubleExtra("referral_event_value", -1));
        }
        return out;
    }

    private static Context as(Context base, String packageName) {
        return new ContextWrapper(base) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    @Test
    public void installReferrerIsFetchedOnceCachedAndFullBuildsBroadcastItToLanrizoAppsOnly() {
        // A Play Store whose referrer service answers `served` through its binder protocol.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = service.getPackageName();
        info.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), info);
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                reply.writeInt(1);
                Bundle answer = new Bundle();
                answer.putString("install_referrer", served);
                answer.writeToParcel(reply, 0);
                return true;
            }
        });
        String referrer = served = "com.lanrizo.highwaycode@@@org.other@@@com.lanrizo.hazardperceptiontest";
        start(null);
        assertEquals(referrer, prefs.getString("referrer_string", null));
        assertTrue(prefs.getBoolean("is_referrer_handled", false));

        // Fetched but not handled: the next start takes the cached string, not the store's.
        served = "com.lanrizo.changed";
        prefs.edit().putBoolean("is_referrer_handled", false).commit();
        MainActivity activity = start(null);
        assertTrue(prefs.getBoolean("is_referrer_handled", false));
        assertEquals(referrer, prefs.getString("referrer_string", null));
        assertEquals(Collections.emptyList(), sent()); // this build is the plain product

        assertTrue(AppHelpers.trackReferral(as(activity, "com.lanrizo.theorytest.full"), referrer));
        String kept = "com.lanrizo.highwaycode@@@com.lanrizo.hazardperceptiontest 0.0";
        assertEquals(Arrays.asList("com.lanrizo.highwaycode " + kept, "com.lanrizo.hazardperceptiontest " + kept), sent());
    }

    @Test
    public void dynamicLinkReferrerRaisesTheReferrersCountThroughFunctions() throws Exception {
        SharedPreferences hisPrefs = app.getSharedPreferences("referrer_device", Context.MODE_PRIVATE);
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("referrer-8", "r@example.com", false, true));
        CloudSyncManager.createReferralLink(app, hisPrefs);
        idle();
        FirebaseAuth.getInstance().signOut();

        start(new Intent(Intent.ACTION_VIEW, Uri.parse(hisPrefs.getString("sharing_url", null))));
        for (int i = 0; i < 250 && prefs.contains("referrer_uid"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(prefs.contains("referrer_uid"));
        Map<String, Object>[] doc = new Map[1];
        FirebaseFirestore.getInstance().collection("users").document("referrer-8").collection("apps").document("ttUK")
                .addSnapshotListener((snapshot, e) -> doc[0] = snapshot.getData());
        idle();
        assertEquals(1L, doc[0].get("referralCount"));
    }

    private static MainActivity profile() {
        MainActivity activity = start(null);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_my_profile, 0);
        idle();
        return activity;
    }

    /** Clicks the shown button with this text; gives the dialog shown last. */
    private static AlertDialog click(Activity activity, String text) {
        assertTrue(click(activity.getWindow().getDecorView(), text));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean click(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void invitationLinkIsMadeForTheSignedInUserThenShared() {
        MainActivity activity = profile();
        press(click(activity, "Invitation link"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.firebase.ui.auth.KickoffActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("inviter-8", "i@example.com", false, true));
        prefs.edit().putBoolean("app_settings_need_upload", false).commit();
        assertEquals("OK", click(activity, "Invitation link").getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        String url = prefs.getString("sharing_url", null);
        assertTrue(prefs.getBoolean("app_settings_need_upload", false));
        Uri link = FirebaseDynamicLinks.getInstance().getDynamicLink(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).getResult().getLink();
        assertEquals("inviter-8", link.getQueryParameter("referrer"));

        AlertDialog share = click(activity, "Invitation link");
        assertTrue(((TextView) share.findViewById(android.R.id.message)).getText().toString().startsWith(url + "\n"));
        press(share, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        press(click(activity, "Invitation link"), DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void facebookShareWithoutTheAppShowsTheNoticeAndMarksNothing() {
        MainActivity activity = profile();
        List<android.util.Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).events;
        events.clear();
        assertTrue(click(activity, "Share on Facebook").isShowing());
        assertEquals("facebook link sharing: cannot show dialog", events.get(0).second.getString("Description"));
        assertFalse(prefs.contains("sharing_on_facebook_done"));
    }

    @Test
    public void referralBroadcastsAndReferrerStringsKeepOnlyLanrizoEntries() {
        Context full = as(app, "com.lanrizo.theorytestwithhpt");
        AppHelpers.trackReferral(as(app, "com.lanrizo.theorytest"), "com.lanrizo.a");
        AppHelpers.trackReferral(full, "");
        AppHelpers.broadcastReferralEvent(full, null, 1);
        AppHelpers.broadcastReferralEvent(full, "org.a@@@org.b", 1);
        assertEquals(Collections.emptyList(), sent());
        AppHelpers.broadcastReferralEvent(full, "com.lanrizo.b@@@x@@@com.lanrizo.a@@@", 2.5);
        assertEquals(Arrays.asList("com.lanrizo.b com.lanrizo.b@@@com.lanrizo.a 2.5", "com.lanrizo.a com.lanrizo.b@@@com.lanrizo.a 2.5"), sent());

        assertEquals("com.lanrizo.theorytest", AppHelpers.buildReferrerString(app));
        prefs.edit().putString("referrer_string", "org.x@@@com.lanrizo.b@@@com.lanrizo.b").commit();
        assertEquals("com.lanrizo.b@@@com.lanrizo.b@@@com.lanrizo.theorytest", AppHelpers.buildReferrerString(app));
    }
}
