package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Статус привязки TV; после подтверждения с телефона несёт токены и профиль. */
@Serializable
data class TvPairingPollResult(
    @SerialName("session_id") val sessionId: String,
    val status: String,
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("subscription_token") val subscriptionToken: String? = null,
    val user: UserProfile? = null,
)
