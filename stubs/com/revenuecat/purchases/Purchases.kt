// Stand-in for RevenueCat's Purchases SDK (com.revenuecat.purchases): a billing service, so it
// answers unpaid. By itself it has no current offering and no active entitlement, and a purchase
// fails; only a test's own call (testOfferings / testCustomerInfo) may change that. Callbacks
// arrive on the main thread.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction

enum class LogLevel { DEBUG }

enum class Store { PLAY_STORE, AMAZON }

enum class ProductType { SUBS }

class Package(val product: StoreProduct)

class Offering(val availablePackages: List<Package>)

class Offerings(val current: Offering?)

class EntitlementInfo

class EntitlementInfos(val active: Map<String, EntitlementInfo>)

class CustomerInfo(val entitlements: EntitlementInfos)

class PurchasesError(val message: String)

open class PurchasesConfiguration {
    class Builder(context: Context, apiKey: String) {
        fun build() = PurchasesConfiguration()
    }
}

class PurchaseParams {
    class Builder(activity: Activity, packageToPurchase: Package) {
        fun build() = PurchaseParams()
    }
}

class Purchases private constructor() {

    /** For tests only: the offerings this stand-in answers (none by itself). */
    @VisibleForTesting
    var testOfferings = Offerings(null)

    /** For tests only: the customer info restore, log in and a purchase answer; null is unpaid. */
    @VisibleForTesting
    var testCustomerInfo: CustomerInfo? = null

    internal val customerInfo get() = testCustomerInfo ?: CustomerInfo(EntitlementInfos(emptyMap()))

    fun purchase(purchaseParams: PurchaseParams, callback: PurchaseCallback) {
        val info = testCustomerInfo
        onMain {
            if (info != null) callback.onCompleted(StoreTransaction(), info)
            else callback.onError(PurchasesError("Purchases are not available"), false)
        }
    }

    companion object {
        @JvmStatic
        lateinit var logLevel: LogLevel

        @JvmStatic
        lateinit var sharedInstance: Purchases
            private set

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases {
            sharedInstance = Purchases()
            return sharedInstance
        }
    }
}

private fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit = {}, onSuccess: (Offerings) -> Unit) {
    val offerings = testOfferings
    onMain { onSuccess(offerings) }
}

fun Purchases.restorePurchasesWith(onSuccess: (CustomerInfo) -> Unit) {
    val info = customerInfo
    onMain { onSuccess(info) }
}

fun Purchases.logInWith(
    appUserID: String,
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (CustomerInfo, Boolean) -> Unit
) {
    val info = customerInfo
    onMain { onSuccess(info, false) }
}
