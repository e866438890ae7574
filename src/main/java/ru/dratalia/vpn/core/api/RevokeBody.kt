/*
 * Request body carrying a slot id, serialized under key registry_slot_id.
 */
package ru.dratalia.vpn.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RevokeBody(
    @SerialName("registry_slot_id") val registrySlotId: String,
)
