package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сессия привязки TV: код и ссылка для телефона, секрет для опроса. */
@Serializable
data class TvPairingCreateResult(
    @SerialName("session_id") val sessionId: String,
    @SerialName("pairing_code") val pairingCode: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("connect_url") val connectUrl: String,
    @SerialName("deep_link") val deepLink: String,
    @SerialName("poll_secret") val pollSecret: String,
)
