/*
 * Serializable pairing of a required plan with an optional description that defaults to null.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VPNModeProfile(
    val plan: String,
    val description: String? = null
)
