package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Пара токенов входа; accountCreated приходит при входе по email (true — аккаунт только что создан).
 */
@Serializable
data class AuthTokens(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("account_created") val accountCreated: Boolean? = null,
)
