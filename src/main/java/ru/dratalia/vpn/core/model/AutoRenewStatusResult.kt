/*
 * Holds an auto-renew status decoded from JSON with kotlinx.serialization, mapping the snake_case
 * keys onto Kotlin properties through SerialName.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes as false or null instead of
 * failing.
 */
@Serializable
data class AutoRenewStatusResult(
    val ok: Boolean = false,
    @SerialName("account_key") val accountKey: String? = null,
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("subscription_status") val subscriptionStatus: String? = null,
    @SerialName("next_pay_time") val nextPayTime: String? = null,
    @SerialName("cancelled_at") val cancelledAt: String? = null,
    @SerialName("subscription_expires_at") val subscriptionExpiresAt: String? = null,
    val message: String? = null,
)
