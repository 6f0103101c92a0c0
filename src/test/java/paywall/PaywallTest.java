/*
 * Robolectric tests for the unlock bottom sheet and for how purchase results unlock and relock
 * content. The helpers set what RevenueCat's shared Purchases instance answers, using
 * setTestOfferings and setTestCustomerInfo. After each step the tests run the main looper with
 * idle(), then check the sheet's texts, StateDatabase, UnlockPreferences, TheoryDatabase and
 * PurchaseManager.entitlements. The sheet must be shown and the looper idled before getDialog()
 * has views to read.
 */
package paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.sync.PurchaseManager;
import app.sync.PurchaseManager.Entitlement;
import app.sync.UnlockPreferences;
import app.theory.db.TheoryDatabase;
import com.lanrizo.theorytest.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.EntitlementInfos;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.ProductType;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.models.Period;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.PricingPhase;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.SubscriptionOption;
import com.revenuecat.purchases.models.SubscriptionOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import periods.PeriodText;
import periods.TrialDurationText;
import progress.ProgressManager;
import state.StateDatabase;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    /**
     * Robolectric's application context; the database singletons and UnlockPreferences are all
     * opened with it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks queued on the main looper, so posted callbacks, the dialog's creation and
     * published values land before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each id becomes an active entitlement with an empty EntitlementInfo; calling it with no ids
     * gives a customer with nothing active, which the relock test uses.
     */
    private static CustomerInfo customerInfo(String... ids) {
        Map<String, EntitlementInfo> active = new HashMap<>();
        for (String id : ids) {
            active.put(id, new EntitlementInfo());
        }
        return new CustomerInfo(new EntitlementInfos(active));
    }

    /**
     * Offers one monthly package at "£4.99". An ISO 8601 trialIso such as "P7D" adds one
     * free-trial pricing phase; null leaves the subscription options null, so no trial is offered.
     */
    private static void offerSubscription(String trialIso) {
        SubscriptionOptions options = trialIso == null ? null : new SubscriptionOptions(
                new SubscriptionOption(new PricingPhase(new Period(Period.Unit.DAY, trialIso))));
        StoreProduct product = new StoreProduct(ProductType.SUBS, new Price("£4.99"),
                new Period(Period.Unit.MONTH, "P1M"), options);
        Purchases.getSharedInstance().setTestOfferings(
                new Offerings(new Offering(Collections.singletonList(new Package(product)))));
    }

    /**
     * PurchaseManager picks up the customer info on restorePurchases, so the info must be set
     * first; idle() then lets the results apply before the test asserts.
     */
    private static void receive(CustomerInfo info) {
        Purchases.getSharedInstance().setTestCustomerInfo(info);
        PurchaseManager.INSTANCE.restorePurchases();
        idle();
    }

    /**
     * Without the idle() the dialog is not yet created, and text() would find no views.
     */
    private UnlockBottomSheet showSheet(AppCompatActivity activity) {
        UnlockBottomSheet sheet = UnlockBottomSheet.newInstance("", "");
        sheet.show(activity.getSupportFragmentManager(), "bottom_sheet_unlock_container");
        idle();
        return sheet;
    }

    /**
     * Also reads button labels, since a Button is a TextView.
     */
    private static String text(UnlockBottomSheet sheet, int id) {
        return ((TextView) sheet.getDialog().findViewById(id)).getText().toString();
    }

    /**
     * True only when the unlocked count of primary categories equals the total count.
     */
    private boolean fullyUnlocked() {
        TheoryDatabase db = TheoryDatabase.getInstance(context);
        return db.countUnlockedPrimaryCategoriesInstance() == db.countPrimaryCategoriesInstance();
    }

    /**
     * No offerings exist when the sheet opens, so it shows the unavailable title with "Retry".
     * Clicking Retry after a 7-day trial is offered must switch the sheet to the trial offer. The
     * "7 days" label comes from "P7D".
     */
    @Test
    public void unavailableSheetRetriesIntoTheTrialOffer() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        idle();
        UnlockBottomSheet sheet = showSheet(activity);
        assertEquals(context.getString(R.string.title_unavailable), text(sheet, R.id.title_text));
        assertEquals("Retry", text(sheet, R.id.subscribe_button));

        // The offer is set only after the sheet is showing, so only the retry click can pick it
        // up.
        offerSubscription("P7D");
        sheet.getDialog().findViewById(R.id.subscribe_button).performClick();
        idle();
        assertEquals(context.getString(R.string.title_unlimited_title), text(sheet, R.id.title_text));
        assertEquals("Pay nothing during the trial days, then £4.99 per month. Cancel at any time.",
                text(sheet, R.id.subtitle_text));
        assertEquals("Start your free trial (7 days)", text(sheet, R.id.subscribe_button));
    }

    /**
     * Without a trial the sheet offers a plain "Subscribe". A click whose customer info has no
     * entitlement leaves the sheet open. Once the info carries "car", a full-tier id, the next
     * click dismisses the sheet and unlocks every category.
     */
    @Test
    public void subscribingUnlocksAndClosesTheSheet() {
        // Locking first means fullyUnlocked() at the end can only pass because of the purchase.
        TheoryDatabase.getInstance(context).lockAllCategories(true);
        offerSubscription(null);
        // Fetching before the sheet opens makes it show the offer instead of the unavailable
        // state.
        PurchaseManager.INSTANCE.fetchOfferings();
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        idle();
        UnlockBottomSheet sheet = showSheet(activity);
        assertEquals("Full access for £4.99 per month. Cancel at any time.", text(sheet, R.id.subtitle_text));
        Button subscribe = (Button) sheet.getDialog().findViewById(R.id.subscribe_button);
        assertEquals("Subscribe", subscribe.getText().toString());

        // the stand-in answers unpaid: the sheet stays and nothing opens
        subscribe.performClick();
        idle();
        assertTrue(sheet.isAdded());

        Purchases.getSharedInstance().setTestCustomerInfo(customerInfo("car"));
        subscribe.performClick();
        idle();
        assertFalse(sheet.isAdded());
        assertTrue(fullyUnlocked());
    }

    /**
     * Three ids, one of each tier, unlock both video sets and the chapters, set all three
     * preference flags, and make progress complete. The published entitlements list then holds
     * four entries. An empty customer info then reverses all of it. Two primary categories stay
     * unlocked, and the list becomes just FREE.
     */
    @Test
    public void entitlementsUnlockAndLaterRelockContent() {
        StateDatabase state = StateDatabase.getInstance(context);
        UnlockPreferences flags = new UnlockPreferences(context);
        receive(customerInfo("cgiVideos", "nonCGIVideos", "moto"));
        assertTrue(state.isUnlocked(StateDatabase.CGI_VIDEOS) && state.isUnlocked(StateDatabase.NON_CGI_VIDEOS));
        assertTrue(state.isUnlocked(StateDatabase.CGI_CHAPTERS) && state.isUnlocked(StateDatabase.OTHER_CHAPTERS));
        assertTrue(flags.isCgiUnlocked() && flags.isNonCgiUnlocked() && flags.isFullUnlocked());
        assertTrue(fullyUnlocked());
        assertTrue(com.lanrizo.theorytest.auxiliary.AppHelpers.isProgressComplete(ProgressManager.getInstance(context)));
        assertEquals(4, PurchaseManager.entitlements.getValue().size());

        receive(customerInfo());
        assertFalse(state.isUnlocked(StateDatabase.CGI_VIDEOS) || state.isUnlocked(StateDatabase.NON_CGI_VIDEOS));
        assertFalse(state.isUnlocked(StateDatabase.CGI_CHAPTERS));
        assertFalse(flags.isCgiUnlocked() || flags.isNonCgiUnlocked() || flags.isFullUnlocked());
        assertEquals(2, TheoryDatabase.getInstance(context).countUnlockedPrimaryCategoriesInstance());
        assertEquals(Collections.singletonList(Entitlement.FREE), PurchaseManager.entitlements.getValue());
    }

    /**
     * Five ids map to the full tier, whose constant is spelled FUll. An unknown id such as "bike"
     * gives null, not FREE.
     */
    @Test
    public void entitlementIdsMapToTiers() {
        for (String id : Arrays.asList("moto", "adi", "car", "lgv", "pcv")) {
            assertEquals(Entitlement.FUll, Entitlement.Companion.fromEntitlementId(id));
        }
        assertEquals(Entitlement.CGI, Entitlement.Companion.fromEntitlementId("cgiVideos"));
        assertEquals(Entitlement.NON_CGI, Entitlement.Companion.fromEntitlementId("nonCGIVideos"));
        assertNull(Entitlement.Companion.fromEntitlementId("bike"));
    }

    /**
     * Trial labels keep the count with a plural unit: "P7D" gives "7 days", "P1W" gives "1 week".
     * PeriodText takes either a unit name ("MONTH") or an ISO period ("P1W") and gives the bare
     * unit word.
     */
    @Test
    public void trialTextComesFromIsoPeriods() {
        assertEquals("7 days", TrialDurationText.from("P7D").label());
        assertEquals("3 days", TrialDurationText.from("P3D").label());
        assertEquals("1 week", TrialDurationText.from("P1W").label());
        assertEquals("1 month", TrialDurationText.from("P1M").label());
        assertEquals("month", PeriodText.from("MONTH").label());
        assertEquals("week", PeriodText.from("P1W").label());
    }

    /**
     * PurchaseManager must act only when the customer info changes. After a manual relock, a
     * second identical receive must leave CGI videos locked and no primary category unlocked.
     */
    @Test
    public void repeatedCustomerInfoChangesNothing() {
        StateDatabase state = StateDatabase.getInstance(context);
        TheoryDatabase db = TheoryDatabase.getInstance(context);
        receive(customerInfo("cgiVideos", "car"));
        // locked by hand: applying the same customer info again must not undo it
        state.lockCgiVideos();
        db.lockAllCategories(true);
        receive(customerInfo("cgiVideos", "car"));
        assertFalse(state.isUnlocked(StateDatabase.CGI_VIDEOS));
        assertEquals(0, db.countUnlockedPrimaryCategoriesInstance());
    }

    /**
     * The full-unlock flag in UnlockPreferences outlives a locked or replaced database.
     * syncAfterUpgrade must unlock every category again from the flag. idle() lets work it posts
     * finish first.
     */
    @Test
    public void aReplacedDatabaseGetsTheFullUnlockBack() {
        new UnlockPreferences(context).setFullUnlocked(true);
        TheoryDatabase.getInstance(context).lockAllCategories(true);
        DatabaseSync.syncAfterUpgrade(context);
        idle();
        assertTrue(fullyUnlocked());
    }
}
