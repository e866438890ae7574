/*
 * Carries optional connection encryption details as strings, serialized with
 * kotlinx.serialization.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys "protocol" and "stealth_level" map to renamed properties; omitted keys leave null.
 */
@Serializable
data class StealthEncryptionInfo(
    @SerialName("protocol") val protocolName: String? = null,
    val transport: String? = null,
    val flow: String? = null,
    val tls: String? = null,
    val obfuscation: String? = null,
    @SerialName("stealth_level") val stealthLevel: String? = null,
)
