/*
 * Holds a decoded device-login creation response, mapping its snake_case JSON keys onto Kotlin
 * properties through kotlinx.serialization.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload missing "ok" decodes as true, but all five string keys have no default and must be
 * present.
 */
@Serializable
data class DeviceLoginCreateResult(
    val ok: Boolean = true,
    @SerialName("session_id") val sessionId: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("login_url") val loginUrl: String,
    @SerialName("deep_link") val deepLink: String,
    @SerialName("poll_secret") val pollSecret: String,
)
