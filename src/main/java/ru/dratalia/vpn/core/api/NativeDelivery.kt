package ru.dratalia.vpn.core.api

import java.time.Instant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ с доставкой подписки: либо готовый к импорту [feedUrl], либо статус; готовность — обязательное условие импорта.
 */
@Serializable
data class NativeDelivery(
    @SerialName("delivery_mode") val deliveryMode: String,
    val readiness: String,
    @SerialName("subscription_url") val subscriptionUrl: String? = null,
    @SerialName("feed_url") val feedUrl: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
) {
    /**
     * Возвращает импортируемую ссылку фида, только если это готовый canonical-native delivery
     * с совпадающими ссылками и ещё не истёкшим сроком.
     */
    fun validatedFeedUrl(now: Instant = Instant.now()): String {
        if (deliveryMode != "canonical_native") {
            throw ApiException("Неподдерживаемая подписка")
        }
        // Unknown readiness values get the generic error rather than being treated as ready.
        when (readiness) {
            "ready" -> Unit
            "preparing" -> throw ApiException(
                "Подписка готовится. Обновите её через несколько секунд",
            )
            "inactive" -> throw ApiException("Подписка неактивна или истекла")
            else -> throw ApiException("Не удалось проверить подписку")
        }
        val feed = feedUrl ?: throw ApiException("В подписке отсутствует ссылка")
        // A null subscriptionUrl never equals the feed, so both links must be present and
        // identical.
        if (feed != subscriptionUrl || !NativeSubscription.isFeedUrl(feed)) {
            throw ApiException("Неподдерживаемая ссылка подписки")
        }
        // A missing or unparseable expiresAt counts as expired, and an expiry equal to now is also
        // rejected because isAfter is strict.
        val expiry = expiresAt?.runCatching { Instant.parse(this) }?.getOrNull()
        if (expiry == null || !expiry.isAfter(now)) {
            throw ApiException("Подписка истекла")
        }
        return feed
    }
}
