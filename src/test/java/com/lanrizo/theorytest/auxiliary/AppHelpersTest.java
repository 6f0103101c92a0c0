/*
 * Checks AppHelpers' standalone helpers under Robolectric against the app's private files and the
 * "app_settings" preferences. The areas covered are dialog colours across themes, time
 * conversions, product ids, referrer strings, stored referral links, hashing, logging, and the
 * theme and account-colour choices. setUp resets the database singleton and fetches the
 * preferences before each test body runs. tearDown signs out so the shared FirebaseAuth carries no
 * user into the next test.
 */
package com.lanrizo.theorytest.auxiliary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.lanrizo.theorytest.R;

import app.theory.db.TheoryDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Clears the database's static singleton so it is rebuilt for this test's application
        // rather than reused from an earlier one.
        Field f = TheoryDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Relative luminance of a colour: each channel is linearised and weighted 0.2126, 0.7152 and
     * 0.0722, and alpha is ignored. The 0.05 is added here so that the ratio of two results is the
     * contrast ratio itself; white gives 1.05 and black 0.05.
     */
    private static double luminance(int c) {
        double l = 0;
        int[] v = {Color.red(c), Color.green(c), Color.blue(c)};
        for (int i = 0; i < 3; i++) {
            double s = v[i] / 255.0;
            l += new double[] {0.2126, 0.7152, 0.0722}[i] * (s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4));
        }
        return l + 0.05;
    }

    private void write(String file, String text) throws Exception {
        // MODE_PRIVATE replaces the named file in the app's files directory, which is where the
        // link helpers read from in the test below.
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void mockTestInfoDialogShowsItsNumbersWithReadableButtonsInEveryTheme() {
        int[] themes = {R.style.TheoryTheme_One, R.style.TheoryTheme_Two, R.style.TheoryTheme_Three,
                R.style.TheoryTheme_Four, R.style.TheoryTheme_Night};
        for (int theme : themes) {
            // ContextThemeWrapper lets one application context build the dialog under each theme
            // in turn.
            AlertDialog dialog = AppHelpers.createMockTestInfoDialog(new ContextThemeWrapper(app, theme));
            dialog.show();
            shadowOf(Looper.getMainLooper()).idle();
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            for (String n : new String[] {"50", "57", "43", "86"}) {
                assertTrue(message, message.contains(n));
            }
            TypedValue bg = new TypedValue();
            dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true);
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
            for (int which : new int[] {-1, -2}) {
                int text = dialog.getButton(which).getCurrentTextColor();
                // Full alpha is required because the luminance sum ignores alpha, so a translucent
                // colour could pass here yet blend into the background.
                assertEquals(255, Color.alpha(text));
                double a = luminance(text), b = luminance(bg.data);
                // Whichever of text and background is lighter, lighter over darker must reach 4.5;
                // white on black gives 1.05 / 0.05 = 21.
                assertTrue("theme " + theme, Math.max(a, b) / Math.min(a, b) >= 4.5);
            }
            dialog.dismiss();
        }
    }

    @Test
    public void timeConversionsRunBothWaysFromThe2001PointAndTruncate() {
        // 60 seconds after the fixed point is 978307260000 ms, which puts the point itself at
        // 978307200000 Unix ms.
        assertEquals(978307260000L, AppHelpers.toUnixMillis(60));
        // Milliseconds are dropped: 999 ms past second 60 still gives 60.
        assertEquals(60, AppHelpers.toSince2001Seconds(978307260999L));
        // Half a second before the point gives 0, not -1, so the conversion truncates toward zero
        // rather than flooring.
        assertEquals(0, AppHelpers.toSince2001Seconds(978307199500L));
        // now is bracketed by conversions taken just before and just after it, which still holds
        // if a second boundary passes in between.
        long before = AppHelpers.toSince2001Seconds(System.currentTimeMillis());
        long now = AppHelpers.nowSince2001Seconds();
        assertTrue(now >= before && now <= AppHelpers.toSince2001Seconds(System.currentTimeMillis()));
    }

    @Test
    public void productIdsTellTheirKindBySubstring() {
        // Only the bare id is plain; the full and withhpt ids contain it plus extra text, and that
        // extra text is what sets them apart.
        assertTrue(AppHelpers.isPlainProductId("com.lanrizo.theorytest"));
        assertFalse(AppHelpers.isPlainProductId("com.lanrizo.theorytest.full"));
        assertFalse(AppHelpers.isPlainProductId("com.lanrizo.theorytestwithhpt"));
        assertTrue(AppHelpers.isFullProduct("com.lanrizo.theorytest.full"));
        assertTrue(AppHelpers.isWithHptProduct("com.lanrizo.theorytestwithhpt"));
    }

    @Test
    public void referrerStringKeepsStoredOwnEntriesAndEndsWithThisApp() {
        assertEquals(app.getPackageName(), AppHelpers.buildReferrerString(app));
        prefs.edit().putString("referrer_string", "com.lanrizo.a@@@other@@@com.lanrizo.b").commit();
        // Stored entries not in the kept set, here other, are dropped, and this app's package goes
        // last.
        assertEquals("com.lanrizo.a@@@com.lanrizo.b@@@" + app.getPackageName(), AppHelpers.buildReferrerString(app));
    }

    @Test
    public void newestLinkPerBonusIsFoundAndExpiresFiveMinutesEarly() throws Exception {
        // With no links saved yet, the result is null rather than an exception.
        assertNull(AppHelpers.findLatestLink(app, 0));
        // Saving keeps one link per bonusAccesses value: c replaces a even though its refreshTime
        // is lower, which leaves two links.
        AppHelpers.saveReferralLink(app, new ReferralLink("a", 100, 0));
        AppHelpers.saveReferralLink(app, new ReferralLink("b", 50, 1));
        AppHelpers.saveReferralLink(app, new ReferralLink("c", 10, 0));
        assertEquals(2, AppHelpers.readLinks(app).size());
        assertEquals("c", AppHelpers.findLatestLink(app, 0).getUrl());
        assertEquals("b", AppHelpers.findLatestLink(app, 1).getUrl());
        assertNull(AppHelpers.findLatestLink(app, 2));
        // Written straight to lnks2.txt, the file the links are read from: y and z tie on the
        // highest refreshTime, 9, and the first of the tie, y, is returned.
        write("lnks2.txt", "[{\"url\":\"x\",\"refreshTime\":5,\"bonusAccesses\":0},"
                + "{\"url\":\"y\",\"refreshTime\":9,\"bonusAccesses\":0},{\"url\":\"z\",\"refreshTime\":9,\"bonusAccesses\":0}]");
        assertEquals("y", AppHelpers.findLatestLink(app, 0).getUrl());
        long now = System.currentTimeMillis();
        // A link counts as expiring once its refreshTime is less than five minutes away: a past
        // time and 4 minutes ahead are true, 6 minutes ahead is false.
        assertTrue(AppHelpers.isLinkExpiringSoon(new ReferralLink("p", now - 1, 0)));
        assertTrue(AppHelpers.isLinkExpiringSoon(new ReferralLink("q", now + 4 * 60000, 0)));
        assertFalse(AppHelpers.isLinkExpiringSoon(new ReferralLink("r", now + 6 * 60000, 0)));
    }

    @Test
    public void hashesMatchKnownDigestsAndIdsUseTheirCharset() throws Exception {
        // The standard SHA-256 test vector for abc checks that the digest comes out as lower-case
        // hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AppHelpers.sha256Hex("abc"));
        // A character outside ASCII makes the digest depend on which byte encoding is hashed.
        assertEquals("c4cc90ed3d26f12d4b08a75140970a7904035c31cbb4515a83f19b9003c00d1d", AppHelpers.sha256Hex("\u20ac"));
        File file = new File(app.getFilesDir(), "md5");
        // md5OfFile hashes the file's bytes; the empty file gives the well-known MD5 of empty
        // input, and the x15 digest checks that a leading zero is kept.
        String[][] cases = {{"", "d41d8cd98f00b204e9800998ecf8427e"}, {"abc", "900150983cd24fb0d6963f7d28e17f72"},
                {"x15", "0e39f3f6373d84e769136923b2a7cef5"}};
        for (String[] c : cases) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(c[0].getBytes("UTF-8"));
            }
            assertEquals(c[1], AppHelpers.md5OfFile(file));
        }
        // A missing file gives null instead of throwing.
        assertNull(AppHelpers.md5OfFile(new File(app.getFilesDir(), "missing")));
        // Exactly 28 characters, each a digit or an ASCII letter.
        assertTrue(AppHelpers.generateRandomId(28).matches("[0-9A-Za-z]{28}"));
    }

    @Test
    public void logFileAppendsTimestampedLinesAndReadsNoLogsWhenEmpty() {
        StringBuilder text = new StringBuilder();
        // With no log written, readLogs appends the literal text No logs.
        AppHelpers.readLogs(app, text);
        assertEquals("No logs", text.toString());
        AppHelpers.logMessage(app, "one");
        AppHelpers.logMessage(app, "two");
        text = new StringBuilder();
        AppHelpers.readLogs(app, text);
        // Each logMessage call appends one line, a timestamp to the millisecond and then a colon
        // and the message, in call order.
        assertTrue(text.toString(), text.toString().matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: one\n\\d{4}-[^\n]*: two\n"));
    }

    @Test
    public void themeAndAccountColourFollowThePreferencesAndSignIn() {
        // With no choice stored the style is TheoryTheme_Three, and an unrecognised choice such as
        // 7 also falls back to it.
        assertEquals(R.style.TheoryTheme_Three, AppHelpers.getThemeStyleRes(app));
        int[][] choice = {{1, R.style.TheoryTheme_One}, {2, R.style.TheoryTheme_Two}, {4, R.style.TheoryTheme_Four},
                {7, R.style.TheoryTheme_Three}};
        for (int[] c : choice) {
            AppHelpers.setSelectedTheme(app, c[0]);
            assertEquals(c[1], AppHelpers.getThemeStyleRes(app));
        }
        assertFalse(AppHelpers.isNightModeOn(app));
        AppHelpers.setNightMode(app, true);
        assertTrue(AppHelpers.isNightModeOn(app));

        assertEquals(R.color.account_signed_out, AppHelpers.getAccountStateColorRes(prefs));
        // This user does not count as signed in, so the colour stays the signed-out one.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("anon", null, true, false));
        assertFalse(AppHelpers.isSignedIn());
        assertEquals(R.color.account_signed_out, AppHelpers.getAccountStateColorRes(prefs));
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("u1", "u1@mail.example", false, true));
        // Once signed in, max_firestore_version picks the colour: 1 gives account_signed_in and 2
        // gives account_signed_in_upgraded.
        prefs.edit().putInt("max_firestore_version", 1).commit();
        assertEquals(R.color.account_signed_in, AppHelpers.getAccountStateColorRes(prefs));
        prefs.edit().putInt("max_firestore_version", 2).commit();
        assertEquals(R.color.account_signed_in_upgraded, AppHelpers.getAccountStateColorRes(prefs));
    }
}
