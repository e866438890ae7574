package ru.dratalia.vpn.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of a browser sign-in session; manufacturer is left out when unknown.
 */
@Serializable
internal data class DeviceLoginCreateBody(
    @SerialName("device_id") val deviceId: String,
    val platform: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("device_type") val deviceType: String,
    val manufacturer: String? = null,
    val model: String,
    @SerialName("os_family") val osFamily: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("app_name") val appName: String,
    @SerialName("app_version") val appVersion: String,
    val language: String,
)
