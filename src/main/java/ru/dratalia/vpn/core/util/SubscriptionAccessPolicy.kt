/*
 * Decides whether a subscription is active. An explicit flag wins; otherwise expiresAt must be
 * after now. isEffectivelyActive also accepts a future native expiry when the native feed is not
 * empty.
 */
package ru.dratalia.vpn.core.util

import java.time.Instant
import java.util.Date

/**
 * Определяет эффективный статус подписки: явный флаг, либо срок действия expiresAt,
 * либо native-срок при непустой ленте.
 */
object SubscriptionAccessPolicy {
    fun isActive(explicitActive: Boolean?, expiresAt: Date?, now: Date = Date()): Boolean =
        explicitActive ?: (expiresAt?.after(now) ?: false)

    /**
     * A null or non-ISO-8601 string gives null.
     */
    fun nativeExpiry(raw: String?): Date? = runCatching {
        Date.from(Instant.parse(raw))
    }.getOrNull()

    fun isEffectivelyActive(
        explicitActive: Boolean?,
        expiresAt: Date?,
        nativeExpiresAt: Date?,
        nativeFeedNotEmpty: Boolean,
        now: Date = Date(),
    ): Boolean = isActive(explicitActive, expiresAt, now) ||
        (nativeFeedNotEmpty && nativeExpiresAt != null && nativeExpiresAt.after(now))
}
