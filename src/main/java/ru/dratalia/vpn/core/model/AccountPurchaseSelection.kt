/*
 * Holds one purchase choice (request, tariff, payment method, renewal and period options) as a
 * kotlinx-serializable value with snake_case field names.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing auto_renew becomes false, a missing period_months becomes 1, and a
 * missing acknowledge_separate_subscription stays null, which is distinct from an explicit false.
 */
@Serializable
data class AccountPurchaseSelection(
    @SerialName("request_id") val requestId: String,
    @SerialName("tariff_id") val tariffId: String,
    @SerialName("payment_method") val paymentMethod: String,
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("period_months") val periodMonths: Int = 1,
    @SerialName("acknowledge_separate_subscription")
    val acknowledgeSeparate: Boolean? = null,
)
