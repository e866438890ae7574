/*
 * Holds one VPN session's settings as a serializable class, mapping snake_case JSON keys to
 * properties through SerialName; keys with defaults may be absent, while locationId, plan,
 * vlessUri and both sing-box objects must be present.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A missing mode key decodes as "auto", and the Json default of not encoding defaults leaves such
 * values out of output.
 */
@Serializable
data class VPNSessionConfig(
    @SerialName("location_id") val locationId: String,
    val plan: String,
    val mode: String = "auto",

    /** Human-readable location name. */
    @SerialName("display_name") val displayName: String? = null,

    @SerialName("vless_uri") val vlessUri: String,
    /** sing-box outbound object */
    @SerialName("singbox_outbound") val singboxOutbound: JsonObject,
    /** Full sing-box config */
    @SerialName("singbox_config") val singboxConfig: JsonObject,

    @SerialName("expires_at") val expiresAt: String? = null,

    @SerialName("stealth_level") val stealthLevel: String? = null,
    @SerialName("stealth_reason") val stealthReason: String? = null,
    val region: String? = null,
    @SerialName("region_risk") val regionRisk: String? = null,

    val encryption: StealthEncryptionInfo? = null,
)
