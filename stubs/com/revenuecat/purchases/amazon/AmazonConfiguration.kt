// Stand-in for RevenueCat's Amazon store configuration (com.revenuecat.purchases.amazon).
package com.revenuecat.purchases.amazon

import android.content.Context
import com.revenuecat.purchases.PurchasesConfiguration

class AmazonConfiguration : PurchasesConfiguration() {
    class Builder(context: Context, apiKey: String) {
        fun build() = AmazonConfiguration()
    }
}
