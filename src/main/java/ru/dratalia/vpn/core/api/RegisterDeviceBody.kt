package ru.dratalia.vpn.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only device_id is required; null fields are left out of the body.
 */
@Serializable
internal data class RegisterDeviceBody(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    val vendor: String? = null,
    val model: String? = null,
    @SerialName("os_name") val osName: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    @SerialName("device_type") val deviceType: String? = null,
    val platform: String? = null,
    @SerialName("app_name") val appName: String? = null,
    @SerialName("client_version") val clientVersion: String? = null,
)
