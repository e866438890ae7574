package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Устройство, занимающее слот подписки.
 */
@Serializable
data class SubscriptionDevice(
    @SerialName("registry_slot_id") val registrySlotId: String,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    val status: String? = null,
    @SerialName("counts_toward_limit") val countsTowardLimit: Boolean? = null,
    @SerialName("identification_method") val identificationMethod: String? = null,
    val platform: String? = null,
    @SerialName("device_type") val deviceType: String? = null,
    val model: String? = null,
    @SerialName("client_label") val clientLabel: String? = null,
) {
    /** Человекочитаемое имя устройства. */
    val title: String
        get() = displayName ?: model ?: deviceId ?: registrySlotId
}
