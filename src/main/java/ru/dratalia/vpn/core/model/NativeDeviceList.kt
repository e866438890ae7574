/*
 * Serializable device list: connected count, optional limit, unbind flag and devices, with
 * counterText showing "3/5", or "3/∞" without a limit.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only connected is required when decoding; other keys take their defaults.
 */
@Serializable
data class NativeDeviceList(
    val connected: Int,
    val limit: Int? = null,
    val full: Boolean = false,
    @SerialName("can_unbind") val canUnbind: Boolean? = null,
    val devices: List<NativeDevice> = emptyList(),
) {
    /** "connected/limit"; без лимита — "∞". */
    val counterText: String get() = "$connected/${limit ?: "∞"}"
}
