/*
 * Wraps subscription devices; a missing devices key decodes as an empty list.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DevicesResponse(
    val devices: List<SubscriptionDevice> = emptyList(),
)
