/*
 * Checks NativeDelivery.validatedFeedUrl and NativeSubscription.isFeedUrl. A delivery yields its
 * feed URL only when its mode, readiness, subscription link and expiry all pass against a fixed
 * clock. Otherwise it throws an ApiException whose message names the failed check. The second test
 * pins which feed URLs are accepted.
 */
package ru.dratalia.vpn.core.api

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class NativeDeliveryTest {
    private val feed = "https://sub.service.example/AbCdEfGh12345678"
    private val now = Instant.parse("2030-01-01T00:00:00Z")
    /**
     * The defaults describe a valid delivery that expires one day after now; each rejection
     * changes a single argument.
     */
    private fun delivery(
        mode: String = "canonical_native",
        readiness: String = "ready",
        sub: String? = feed,
        expires: String? = "2030-01-02T00:00:00Z",
    ) = NativeDelivery(mode, readiness, sub, feed, expires)

    private fun rejects(d: NativeDelivery, message: String) =
        assertEquals(message, assertThrows(ApiException::class.java) { d.validatedFeedUrl(now) }.message)

    @Test fun readyDeliveryGivesFeedUrl() = assertEquals(feed, delivery().validatedFeedUrl(now))

    @Test fun everyProofIsRequired() {
        rejects(delivery(mode = "legacy"), "Неподдерживаемая подписка")
        rejects(delivery(readiness = "preparing"), "Подписка готовится. Обновите её через несколько секунд")
        rejects(delivery(readiness = "inactive"), "Подписка неактивна или истекла")
        rejects(delivery(readiness = "unknown"), "Не удалось проверить подписку")
        rejects(delivery(sub = null), "Неподдерживаемая ссылка подписки")
        // An expiry equal to now already counts as expired, and an unparsable expiry gets the same
        // message.
        rejects(delivery(expires = "2030-01-01T00:00:00Z"), "Подписка истекла")
        rejects(delivery(expires = "soon"), "Подписка истекла")
    }

    /**
     * Each URL differs from the accepted feed in one respect: the scheme, an explicit port, the
     * host, a query, user info, a short path, or the case of the host.
     */
    @Test fun feedUrlMustBeExactlyTheSubscriptionHost() {
        listOf(
            "http://sub.service.example/AbCdEfGh12345678",
            "https://sub.service.example:443/AbCdEfGh12345678",
            "https://evil.example/AbCdEfGh12345678",
            "https://sub.service.example/AbCdEfGh12345678?x=1",
            "https://user@sub.service.example/AbCdEfGh12345678",
            "https://sub.service.example/short",
            "https://SUB.service.example/AbCdEfGh12345678",
        ).forEach { assertFalse(it, NativeSubscription.isFeedUrl(it)) }
    }
}
