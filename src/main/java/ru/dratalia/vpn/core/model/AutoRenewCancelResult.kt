/*
 * Holds the decoded reply to a request to cancel automatic renewal, with snake_case JSON keys
 * mapped onto Kotlin properties.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode without error, and a missing
 * "ok" reads as false.
 */
@Serializable
data class AutoRenewCancelResult(
    val ok: Boolean = false,
    @SerialName("account_key") val accountKey: String? = null,
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("subscription_status") val subscriptionStatus: String? = null,
    @SerialName("cancelled_at") val cancelledAt: String? = null,
    @SerialName("subscription_expires_at") val subscriptionExpiresAt: String? = null,
    val message: String? = null,
)
