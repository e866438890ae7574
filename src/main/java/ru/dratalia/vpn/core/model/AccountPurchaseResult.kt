/*
 * Holds a purchase quote decoded from snake_case JSON keys, with flags derived from the order and
 * payment states.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountPurchaseResult(
    @SerialName("quote_id") val quoteId: String,
    @SerialName("checkout_url") val checkoutUrl: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("order_state") val orderState: String? = null,
    @SerialName("payment_state") val paymentState: String? = null,
) {
    /**
     * True only when both states match exactly, so a null state gives false.
     */
    val paid: Boolean
        get() = orderState == "paid" && paymentState == "confirmed"

    /**
     * Needs a cancelled or expired order plus a confirmed_unpaid payment; nulls give false.
     */
    val terminalUnpaid: Boolean
        get() = orderState in setOf("cancelled", "expired") && paymentState == "confirmed_unpaid"
}
