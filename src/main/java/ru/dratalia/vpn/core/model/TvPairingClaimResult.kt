/*
 * Holds the decoded reply to a TV pairing claim, mapping snake_case JSON keys onto properties.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without status or session_id; other absent keys take their defaults, so ok
 * becomes true.
 */
@Serializable
data class TvPairingClaimResult(
    val ok: Boolean = true,
    val status: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("tv_display_name") val tvDisplayName: String? = null,
    @SerialName("device_slots_connected") val deviceSlotsConnected: Int? = null,
    @SerialName("device_slots_limit") val deviceSlotsLimit: Int? = null,
)
