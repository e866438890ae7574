package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** User profile as serialized with snake_case keys. */
@Serializable
data class UserProfile(
    @SerialName("user_id") val userId: String,
    @SerialName("telegram_id") val telegramId: String? = null,
    val plan: String,
    @SerialName("subscription_expires_at") val subscriptionExpiresAt: String? = null,
    @SerialName("has_active_subscription") val hasActiveSubscription: Boolean? = null,
    @SerialName("device_slots_connected") val deviceSlotsConnected: Int = 0,
    @SerialName("device_slots_limit") val deviceSlotsLimit: Int = 5,
    @SerialName("subscription_token") val subscriptionToken: String? = null,
    @SerialName("connect_url") val connectUrl: String? = null,
    @SerialName("subscription_feed_url") val subscriptionFeedUrl: String? = null,
    @SerialName("singbox_feed_url") val singboxFeedUrl: String? = null,
)
