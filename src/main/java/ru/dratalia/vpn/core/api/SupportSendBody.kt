/*
 * Request body pairing a client id, serialized as client_id, with text.
 */
package ru.dratalia.vpn.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SupportSendBody(
    @SerialName("client_id") val clientId: String,
    val text: String,
)
