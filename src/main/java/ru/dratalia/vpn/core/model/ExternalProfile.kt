package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Внешний профиль подключения пользователя. */
@Serializable
data class ExternalProfile(
    val id: String,
    val label: String,
    val protocol: String,
    val uri: String,
    @SerialName("is_active") val isActive: Boolean = false,
)
