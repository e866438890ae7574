/*
 * Holds a device-login poll reply decoded by kotlinx.serialization from snake_case JSON, where
 * only status is required. Computed flags classify the status string and check that both tokens
 * arrived.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceLoginPollResult(
    val ok: Boolean = true,
    @SerialName("session_id") val sessionId: String? = null,
    val status: String,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("login_url") val loginUrl: String? = null,
    @SerialName("deep_link") val deepLink: String? = null,
    val platform: String? = null,
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("subscription_token") val subscriptionToken: String? = null,
    val user: UserProfile? = null,
    @SerialName("registry_slot_id") val registrySlotId: String? = null,
) {
    val isClaimed: Boolean get() = status == "claimed"
    /**
     * Both "expired" and "cancelled" count as expired, using exact case-sensitive matches.
     */
    val isExpired: Boolean get() = status == "expired" || status == "cancelled"
    /**
     * Needs both tokens non-null and non-blank, so a claimed result with refresh_token "" yields
     * false.
     */
    val hasTokens: Boolean get() = !accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()
}
