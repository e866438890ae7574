/*
 * Serializable support message; kotlinx.serialization reads and writes its timestamp under the
 * JSON key created_at.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportMessage(
    val id: String,
    val role: String,
    val text: String,
    @SerialName("created_at") val createdAt: String,
)
