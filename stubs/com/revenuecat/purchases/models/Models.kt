// Stand-in for RevenueCat's store models (com.revenuecat.purchases.models): plain holders that
// tests build.
package com.revenuecat.purchases.models

import com.revenuecat.purchases.ProductType

class StoreTransaction

class Price(val formatted: String)

class Period(val unit: Unit, val iso8601: String) {
    /**
     * Unit has only DAY and MONTH in this stub; RevenueCat's also has WEEK and YEAR.
     */
    enum class Unit { DAY, MONTH }
}

class PricingPhase(val billingPeriod: Period)

class SubscriptionOption(val freePhase: PricingPhase?)

class SubscriptionOptions(val freeTrial: SubscriptionOption?)

class StoreProduct(
    val type: ProductType,
    val price: Price,
    val period: Period?,
    val subscriptionOptions: SubscriptionOptions?
)
