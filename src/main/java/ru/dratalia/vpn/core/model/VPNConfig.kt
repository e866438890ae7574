/*
 * Holds the plan, subscription and connection links and profiles of a VPN configuration, read by
 * kotlinx.serialization from snake_case JSON keys.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only plan is required; any other key missing from the JSON decodes to null or an empty profile
 * list.
 */
@Serializable
data class VPNConfig(
    val plan: String,
    @SerialName("subscription_token") val subscriptionToken: String? = null,
    @SerialName("subscription_url") val subscriptionUrl: String? = null,
    @SerialName("singbox_url") val singboxUrl: String? = null,
    @SerialName("connect_url") val connectUrl: String? = null,
    val profiles: List<VPNModeProfile> = emptyList(),
    @SerialName("native_expires_at") val nativeExpiresAt: String? = null,
)
