/*
 * Defines the JSON checkout request body; SerialName sets snake_case keys, and autoRenew defaults
 * to true when omitted.
 */
package ru.dratalia.vpn.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutBody(
    @SerialName("plan_id") val planId: String,
    @SerialName("payment_method") val paymentMethod: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("auto_renew") val autoRenew: Boolean = true,
)
