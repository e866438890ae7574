/*
 * Decodes a health-check reply that carries only a status string.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String,
)
