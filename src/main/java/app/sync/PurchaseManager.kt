/*
 * Wraps the RevenueCat Purchases SDK in one app-wide object that loads subscription offerings and
 * tracks which content the user may access. configure sets up the SDK for the chosen store and
 * starts the first offerings load; results are published through the offerings LiveData.
 * Purchases, restores and logins all pass the returned CustomerInfo to applyCustomerInfo. That
 * method rebuilds the active entitlement set, mirrors it into the local unlock flags and
 * databases, then publishes it through entitlements. configure must run before any other call,
 * because context is lateinit and the other methods use Purchases.sharedInstance.
 */
package app.sync

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseUser
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.Store
import com.revenuecat.purchases.amazon.AmazonConfiguration
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.logInWith
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.restorePurchasesWith
import paywall.DatabaseSync
import state.StateDatabase

object PurchaseManager {

    /**
     * Each SDK purchase outcome is mapped to exactly one of these methods.
     */
    interface PurchaseCallback {
        fun onSuccess()
        fun onError(message: String)
        fun onCancel()
    }

    /**
     * FREE is always in the set once customer info has been applied; the other levels come only
     * from active entitlement ids.
     */
    enum class Entitlement {
        FREE,
        FUll,
        CGI,
        NON_CGI;

        companion object {

            /**
             * Several ids collapse onto FUll (for example "car" gives FUll), and an unknown id
             * gives null so callers can skip it.
             */
            fun fromEntitlementId(id: String): Entitlement? {
                return when(id) {
                    "cgiVideos" ->  CGI
                    "nonCGIVideos" ->  NON_CGI
                    "moto" ->  FUll
                    "adi" ->  FUll
                    "car" ->  FUll
                    "lgv" ->  FUll
                    "pcv" ->  FUll
                    else -> null
                }
            }
        }
    }

    /**
     * Assigned in configure; reading it before that throws because it is lateinit.
     */
    private lateinit var context: Application
    private val mutableOfferings = MutableLiveData<List<Package>>()
    private val mutableEntitlements = MutableLiveData<List<Entitlement>>()
    /**
     * Rebuilt on every applyCustomerInfo call; as a set it holds FUll once even when both "moto"
     * and "car" are active.
     */
    private val activeEntitlements = mutableSetOf<Entitlement>()
    @JvmField
    val entitlements: LiveData<List<Entitlement>> = mutableEntitlements
    @JvmField
    val offerings: LiveData<List<Package>> = mutableOfferings
    /**
     * Stays null until configure runs; the paywall reads it to choose trial text.
     */
    var store: Store? = null
        private set
    private var analytics: FirebaseAnalytics? = null
    /**
     * Backoff for retrying offerings, doubled after each failure: 1000, then 2000, then 4000 ms.
     */
    private var retryDelayMillis = 1000L
    /**
     * Bound to the main looper so delayed retries run on the main thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper()) { handleMessage(it) }

    /**
     * Case-insensitive; any value other than "amazon" selects PLAY_STORE.
     */
    private fun parseStore(value: String): Store {
        return when (value.lowercase()) {
            "amazon" -> Store.AMAZON
            else -> Store.PLAY_STORE
        }
    }

    /**
     * Every message, whatever its what field, triggers a fresh offerings fetch; returning true
     * marks it handled.
     */
    private fun handleMessage(msg: Message): Boolean {
        fetchOfferings()
        return true
    }

    private fun applyCustomerInfo(customerInfo: CustomerInfo) {

        System.err.println("XXX Customer info received -> $customerInfo")

        // Clearing first makes the set reflect only the latest customer info, so lapsed
        // entitlements drop out.
        activeEntitlements.clear()
        activeEntitlements.add(Entitlement.FREE)

        customerInfo.entitlements.active.forEach {
            Entitlement.fromEntitlementId(it.key)?.let { entitlement ->
                activeEntitlements.add(entitlement)
            }
        }

        // Local unlock state is updated before entitlements is published, so observers see the new
        // list only after the databases change.
        syncProductAccess()

        // toList publishes a snapshot, so later clears of activeEntitlements don't alter the
        // emitted list.
        mutableEntitlements.value = activeEntitlements.toList()
    }

    /**
     * For each of CGI, NON_CGI and FUll, compares the entitlement with its stored unlock flag and
     * acts only on a change. Granted but not flagged unlocks and sets the flag; flagged but not
     * granted relocks and clears it. For example, CGI active with the flag already true does
     * nothing, so repeated updates skip database work.
     */
    private fun syncProductAccess() {
        val iUnLockPrefs = UnlockPreferences(context)
        val stateDB = StateDatabase.getInstance(context)
        val theoryTestDB = app.theory.db.TheoryDatabase.getInstance(context)

        if ((activeEntitlements.contains(Entitlement.CGI)) && !iUnLockPrefs.isCgiUnlocked()) {
            System.err.println("xxx 1")

            stateDB.unlockCgiVideos()
            iUnLockPrefs.setCgiUnlocked(true)
        } else if (iUnLockPrefs.isCgiUnlocked() && !activeEntitlements.contains(Entitlement.CGI)) {
            System.err.println("xxx 2")

            // Losing CGI relocks chapters as well as videos, while gaining it unlocks videos only.
            stateDB.lockCgiVideos()
            stateDB.lockCgiChapters()
            iUnLockPrefs.setCgiUnlocked(false)
        }

        if (activeEntitlements.contains(Entitlement.NON_CGI) && !iUnLockPrefs.isNonCgiUnlocked()) {
            System.err.println("xxx 3")

            stateDB.unlockNonCgiVideos()
            iUnLockPrefs.setNonCgiUnlocked(true)

        } else if (iUnLockPrefs.isNonCgiUnlocked() && !activeEntitlements.contains(Entitlement.NON_CGI)) {
            System.err.println("xxx 4")
            stateDB.lockNonCgiVideos()
            iUnLockPrefs.setNonCgiUnlocked(false)
        }

        if (activeEntitlements.contains(Entitlement.FUll) && !iUnLockPrefs.isFullUnlocked()) {
            System.err.println("xxx 5")
            stateDB.unlockAllChapters()
            theoryTestDB.unlockAllCategoriesInstance(true)
            iUnLockPrefs.setFullUnlocked(true)
        } else if (iUnLockPrefs.isFullUnlocked() && !activeEntitlements.contains(Entitlement.FUll)) {
            System.err.println("xxx 6")
            // Losing full access locks every theory category, calls unlockRandomCategory twice,
            // then runs DatabaseSync.
            theoryTestDB.lockAllCategories(true)
            theoryTestDB.unlockRandomCategory(true)
            theoryTestDB.unlockRandomCategory(true)
            DatabaseSync.sync(context)

            // The flag is cleared last, so if a step above throws, the flag stays set and the
            // relock runs again on the next update.
            iUnLockPrefs.setFullUnlocked(false)
        }

    }

    /**
     * Publishes the current offering's packages; when there is no current offering it publishes an
     * empty list.
     */
    fun fetchOfferings() {
        Purchases.sharedInstance.getOfferingsWith(
            onError = {
                // retry later through the main-thread handler, waiting longer each time
                handler.sendEmptyMessageDelayed(0, retryDelayMillis)
                retryDelayMillis *= 2
            },
            onSuccess = { offerings ->
                mutableOfferings.value = offerings.current?.availablePackages.orEmpty()
            }
        )
    }

    /**
     * Must be called with the Application before any other method. parseStore("google") yields
     * PLAY_STORE, so the Google branch is the one taken.
     */
    fun configure(context: Application) {
        val playStoreKey = "REVENUECAT_API_KEY"
        val store = parseStore("google")
        analytics = FirebaseAnalytics.getInstance(context)
        this.context = context
        this.store = store
        // Observers get an empty list, which the paywall shows as unavailable, until the first
        // fetch succeeds.
        mutableOfferings.value = emptyList()
        if (store == Store.AMAZON) {
            System.err.println("XXX: Store Amazaon")
            val configuration = AmazonConfiguration.Builder(
                context = context,
                apiKey ="REVENUECAT_API_KEY"
            ).build()
            Purchases.logLevel = LogLevel.DEBUG
            Purchases.configure(configuration)

        } else {
            System.err.println("XXX: Store Google")
            val configuration = PurchasesConfiguration.Builder(
                context = context,
                apiKey  = playStoreKey
            ).build()
            Purchases.logLevel = LogLevel.DEBUG
            Purchases.configure(configuration)
        }

        // Runs after Purchases.configure, because fetchOfferings uses sharedInstance.
        fetchOfferings()
    }

    /**
     * Customer info from a completed purchase is applied before onSuccess, so unlock state is
     * already current when the caller reacts.
     */
    fun purchase(activity: Activity, subPackage: Package, subCallback: PurchaseCallback) {

        val purchaseParams = PurchaseParams.Builder(activity, subPackage).build()
        Purchases.sharedInstance.purchase(purchaseParams, object : com.revenuecat.purchases.interfaces.PurchaseCallback {
            override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
                applyCustomerInfo(customerInfo)
                subCallback.onSuccess()
            }

            override fun onError(error: PurchasesError, userCancelled: Boolean) {
                if (userCancelled) {
                    subCallback.onCancel()
                } else {
                    subCallback.onError(error.message)
                }
            }
        })
    }

    /**
     * Only success is handled; after a failed restore the entitlements stay as they were.
     */
    fun restorePurchases() {
        Purchases.sharedInstance.restorePurchasesWith(
            onSuccess = { customerInfo -> applyCustomerInfo(customerInfo) }
        )
    }

    /**
     * Identifies the SDK user by the Firebase uid and applies that user's customer info; errors
     * are ignored, so the previous entitlements remain.
     */
    fun logIn(user: FirebaseUser) {

        System.err.println("XXX: Revenue ask eat user id")
        Purchases.sharedInstance.logInWith(
            appUserID = user.uid,
            onError = { },
            onSuccess = { customerInfo, _ -> applyCustomerInfo(customerInfo) }
        )
    }
}
