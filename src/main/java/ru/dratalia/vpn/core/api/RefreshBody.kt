package ru.dratalia.vpn.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshBody(
    @SerialName("refresh_token") val refreshToken: String,
)
