/*
 * Serializable status record in which every field has a default, so keys missing from input decode
 * as inactive, no grace, and nulls.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VPNStatus(
    val active: Boolean = false,
    val plan: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("grace_allowed") val graceAllowed: Boolean = false,
    val mode: String? = null
)
