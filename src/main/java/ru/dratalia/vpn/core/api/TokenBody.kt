/*
 * Request body pairing a token with a device id serialized as device_id.
 */
package ru.dratalia.vpn.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TokenBody(
    val token: String,
    @SerialName("device_id") val deviceId: String,
)
