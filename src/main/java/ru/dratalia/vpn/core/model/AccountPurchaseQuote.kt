/*
 * Carries a purchase quote read from snake_case JSON keys, with its total in minor units also
 * given as whole units.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only quoteId, tariffId and paymentMethod lack defaults, so decoding requires just those keys.
 */
@Serializable
data class AccountPurchaseQuote(
    @SerialName("quote_id")
    val quoteId: String,
    @SerialName("tariff_id")
    val tariffId: String,
    @SerialName("payment_method")
    val paymentMethod: String,
    @SerialName("auto_renew")
    val autoRenew: Boolean = false,
    @SerialName("period_months")
    val periodMonths: Int = 1,
    @SerialName("total_minor")
    val totalMinor: Long = 0,
    val currency: String = "",
    @SerialName("expires_at")
    val expiresAt: String = "",
) {
    /**
     * Integer division truncates, so a totalMinor of 12999 gives 129.
     */
    val priceRub: Long get() = totalMinor / 100
}
