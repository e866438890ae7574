/*
 * Models a payment status reply decoded by kotlinx.serialization, mapping snake_case keys to
 * properties; every field has a default, so absent keys decode as false or null.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentStatusResult(
    val ok: Boolean = false,
    val status: String? = null,
    @SerialName("payment_id") val paymentId: String? = null,
    @SerialName("subscription_url") val subscriptionUrl: String? = null,
    @SerialName("subscription_token") val subscriptionToken: String? = null,
) {
    /**
     * True for either of two status strings; a null or any other status gives false.
     */
    val isSucceeded: Boolean get() =
        status == "succeeded" || status == "already_succeeded"
}
