/*
 * Holds a checkout reply decoded by kotlinx.serialization from snake_case JSON keys.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only paymentId and confirmationUrl must be present; the other four default to null when missing.
 */
@Serializable
data class CheckoutResult(
    @SerialName("payment_id")
    val paymentId: String,
    @SerialName("confirmation_url")
    val confirmationUrl: String,
    @SerialName("billing_mode")
    val billingMode: String? = null,
    @SerialName("auto_renew_requested")
    val autoRenewRequested: Boolean? = null,
    @SerialName("auto_renew_active")
    val autoRenewActive: Boolean? = null,
    val provider: String? = null,
)
