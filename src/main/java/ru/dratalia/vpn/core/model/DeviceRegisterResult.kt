/*
 * Carries a device registration result: slot, device id, limit, connected count and devices.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys still decode; ok defaults to true.
 */
@Serializable
data class DeviceRegisterResult(
    val ok: Boolean = true,
    @SerialName("registry_slot_id") val registrySlotId: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("device_limit") val deviceLimit: Int? = null,
    @SerialName("connected_devices_count") val connectedDevicesCount: Int? = null,
    val devices: List<SubscriptionDevice>? = null,
)
