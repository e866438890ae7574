package ru.dratalia.vpn.core.model

import kotlinx.serialization.Serializable

/**
 * Устройство native-подписки: [ref] — его ссылка для отвязки (24 hex), [current] — это устройство.
 */
@Serializable
data class NativeDevice(
    val ref: String,
    val current: Boolean = false,
)
