/*
 * Exercises the app's referral handling under Robolectric: reading and caching the Play install
 * referrer, passing a referrer list on to other apps by broadcast, crediting an inviter through a
 * referral link, and the profile screen's invitation dialog. Tests start MainActivity with a
 * chosen intent and then drain the main looper, because the app's referral work finishes on posted
 * tasks. Outcomes are read from the "app_settings" preferences, from broadcasts recorded by the
 * shadow application, from started activities and from a Firestore document. Each test begins with
 * a fresh database singleton and ends signed out, so neither carries over to the next test.
 */
package com.lanrizo.theorytest;

import static org.junit.Assert.*;
import static android.content.DialogInterface.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.sync.CloudSyncManager;
import app.theory.db.TheoryDatabase;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.*;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanrizo.theorytest.auxiliary.AppHelpers;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    /**
     * The application Robolectric builds for each test; prefs is the store where the app keeps its
     * referral flags and strings, so tests read and seed it directly.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    /**
     * What the fake referrer service returns; it is read on every call, so changing it between
     * starts shows whether the app fetched again or used its cached string.
     */
    private String served;

    @Before
    public void setUp() throws Exception {
        // Clears the database's static singleton so it is rebuilt for this test's application
        // rather than kept from an earlier test.
        Field f = TheoryDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        // FirebaseAuth is process-wide, so a user signed in here would otherwise still be signed
        // in when the next test starts.
        FirebaseAuth.getInstance().signOut();
    }

    private static void signIn(String uid) {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(uid, uid + "@example.com", false, true));
    }

    private static void idle() {
        // Runs every task queued on the main looper, including ones posted by the code that just
        // ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start(Intent intent) {
        // setup() drives create, start and resume; the idle then lets work posted during those
        // steps finish before the caller asserts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Broadcasts sent: "package referrer value". */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        // A broadcast without the value extra shows -1.0, so a missing value cannot pass for 0.0.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            out.add(i.getPackage() + " " + i.getStringExtra("referral_event_referrer") + " " + i.getDoubleExtra("referral_event_value", -1));
        return out;
    }

    @Test
    public void cachedInstallReferrerGoesToLanrizoAppsOnly() {
        // A Play Store whose referrer service answers `served` over its binder.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = pm.addServiceIfNotPresent(service);
        // Registers the service so an intent with this action and component resolves to it.
        pm.addResolveInfoForIntent(new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), info);
        pm.getInternalMutablePackageInfo("com.android.vending").versionCode = 80837300;
        // Every bind to the service receives this binder. It answers any call with an empty
        // exception header, then a 1 marking a non-null result, then a Bundle holding served under
        // install_referrer, which is the reply shape an AIDL call that returns a Bundle reads
        // back.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new Binder() {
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
        // The first start fetches from the service, stores the string as referrer_string and marks
        // it handled.
        String referrer = served = "com.lanrizo.a@@@org.other@@@com.lanrizo.b";
        start(null);
        assertEquals(referrer, prefs.getString("referrer_string", null));
        assertTrue(prefs.getBoolean("is_referrer_handled", false));

        // Fetched, not handled: the next start takes the cached string.
        served = "com.lanrizo.changed";
        // Only the handled flag is cleared while the service now answers something else, so an
        // unchanged referrer_string after this start proves the app reused its cached string
        // instead of fetching again.
        prefs.edit().putBoolean("is_referrer_handled", false).commit();
        MainActivity activity = start(null);
        assertTrue(prefs.getBoolean("is_referrer_handled", false));
        assertEquals(referrer, prefs.getString("referrer_string", null));
        assertTrue(sent().isEmpty()); // this build is the plain product

        // Reports the full build's package name so trackReferral takes the path that broadcasts,
        // which the plain build skipped.
        Context fullBuild = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.lanrizo.theorytest.full";
            }
        };
        AppHelpers.trackReferral(fullBuild, referrer);
        // One broadcast per kept entry, in list order, each addressed to that package and carrying
        // the filtered list with org.other dropped; the value reads 0.0, not the -1.0 of a missing
        // extra.
        assertEquals(Arrays.asList("com.lanrizo.a com.lanrizo.a@@@com.lanrizo.b 0.0", "com.lanrizo.b com.lanrizo.a@@@com.lanrizo.b 0.0"), sent());
    }

    @Test
    public void dynamicLinkReferrerRaisesHisReferralCount() throws Exception {
        // A separate preferences file stands for the inviter's device; createReferralLink stores
        // the link it makes there under sharing_url.
        SharedPreferences his = app.getSharedPreferences("his_device", 0);
        signIn("his-uid");
        CloudSyncManager.createReferralLink(app, his);
        idle();
        // The link is then opened with nobody signed in.
        FirebaseAuth.getInstance().signOut();

        start(new Intent(Intent.ACTION_VIEW, Uri.parse(his.getString("sharing_url", null))));
        // Polls up to 250 rounds of 20 ms, about five seconds, because the work finishes off the
        // main thread; the removal of referrer_uid marks the end of that work for this test.
        for (int i = 0; i < 250 && prefs.contains("referrer_uid"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(prefs.contains("referrer_uid"));
        // A one-element array lets the listener lambda store the snapshot's data, since a captured
        // local must be effectively final.
        Map<String, Object>[] doc = new Map[1];
        FirebaseFirestore.getInstance().collection("users").document("his-uid").collection("apps").document("ttUK")
                .addSnapshotListener((d, e) -> doc[0] = d.getData());
        idle();
        // Firestore returns whole numbers as Long, so the count is compared with 1L.
        assertEquals(1L, doc[0].get("referralCount"));
    }

    /** Clicks the screen's button with this text; gives the last dialog. */
    private static AlertDialog click(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText fills the list with the views whose text matches; only the first is
        // clicked, and a screen with no match throws IndexOutOfBoundsException at the get.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void invitationLinkIsMadeWhenSignedInThenShared() {
        MainActivity activity = start(null);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_my_profile, 0);
        idle();
        // While signed out, the dialog's positive button leads to the sign-in screen instead of
        // making a link.
        click(activity, "Invitation link").getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shadowOf(activity).getNextStartedActivity()); // the sign-in screen

        signIn("inviter-8");
        // The upload flag is cleared first, so finding it true afterwards shows that making the
        // link set it.
        prefs.edit().putBoolean("app_settings_need_upload", false).commit();
        // Once signed in, opening the dialog makes the link: its positive button reads OK and
        // sharing_url is stored.
        assertEquals("OK", click(activity, "Invitation link").getButton(BUTTON_POSITIVE).getText().toString());
        String url = prefs.getString("sharing_url", null);
        assertTrue(prefs.getBoolean("app_settings_need_upload", false));

        AlertDialog share = click(activity, "Invitation link");
        // The next opening shows the stored link, with the message beginning with the URL and a
        // line break.
        assertTrue(((TextView) share.findViewById(android.R.id.message)).getText().toString().startsWith(url + "\n"));
        share.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts a chooser; the intent wrapped inside it carries the URL as
        // its text.
        Intent chooser = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, chooser.getStringExtra(Intent.EXTRA_TEXT));
        // The neutral button copies the same URL to the clipboard.
        click(activity, "Invitation link").getButton(BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(url, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void referrerListsKeepOnlyLanrizoApps() {
        // Neither a null list nor a list without kept entries sends anything.
        AppHelpers.broadcastReferralEvent(app, null, 1);
        AppHelpers.broadcastReferralEvent(app, "org.a@@@org.b", 1);
        assertTrue(sent().isEmpty());
        // The unknown x and the empty piece after the trailing separator are dropped; order stays
        // b then a, and the value 2 arrives as 2.0.
        AppHelpers.broadcastReferralEvent(app, "com.lanrizo.b@@@x@@@com.lanrizo.a@@@", 2);
        assertEquals(Arrays.asList("com.lanrizo.b com.lanrizo.b@@@com.lanrizo.a 2.0", "com.lanrizo.a com.lanrizo.b@@@com.lanrizo.a 2.0"), sent());

        // With nothing stored the string is only this app's package; a stored list keeps its kept
        // entries, duplicates included, and gets this package appended.
        assertEquals("com.lanrizo.theorytest", AppHelpers.buildReferrerString(app));
        prefs.edit().putString("referrer_string", "org.x@@@com.lanrizo.b@@@com.lanrizo.b").commit();
        assertEquals("com.lanrizo.b@@@com.lanrizo.b@@@com.lanrizo.theorytest", AppHelpers.buildReferrerString(app));
    }
}
