/*
 * Checks AnalyticsPolicy.payload, which turns an AnalyticsEvent into a name and parameter map, or
 * into null when the event fails validation.
 */
package ru.dratalia.vpn.core.analytics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AnalyticsPolicyTest {
    /**
     * 12990 minor units become the value 129.9. The order reference is never sent raw, only as
     * transactionId of it, a 24-character string.
     */
    private val purchase = AnalyticsEvent.Purchase(12990, "RUB", "profi", 3, "order-77")

    @Test fun purchaseSendsOnlyAllowedValues() {
        val payload = AnalyticsPolicy.payload(purchase)!!
        assertEquals("purchase", payload.name)
        assertEquals(
            mapOf(
                "value" to 129.9, "currency" to "RUB", "tariff" to "profi", "period_months" to 3,
                "transaction_id" to AnalyticsPolicy.transactionId("order-77"),
            ),
            payload.parameters,
        )
        assertEquals(24, (payload.parameters["transaction_id"] as String).length)
        assertEquals(mapOf("method" to "email"), AnalyticsPolicy.payload(AnalyticsEvent.SignUp(AnalyticsEvent.Method.EMAIL))!!.parameters)
    }

    @Test fun invalidPurchaseIsDropped() {
        // Each copy breaks one rule: zero value, lowercase currency, capitalized tariff, 0 or 37
        // months, or an empty order reference. Each must give null.
        listOf(
            purchase.copy(valueMinor = 0), purchase.copy(currency = "rub"), purchase.copy(tariff = "Profi"),
            purchase.copy(periodMonths = 0), purchase.copy(periodMonths = 37), purchase.copy(orderRef = ""),
        ).forEach { assertNull(it.toString(), AnalyticsPolicy.payload(it)) }
    }
}
