/*
 * Serializable data holding an email, with an optional code and device id that stay null unless
 * given.
 */
package ru.dratalia.vpn.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EmailBody(
    val email: String,
    /** Необязательный код; по умолчанию null. */
    val code: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
)
