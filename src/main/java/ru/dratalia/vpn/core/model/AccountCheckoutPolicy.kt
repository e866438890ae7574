/*
 * Validates a purchase selection, checks that a server quote and purchase result match it exactly,
 * and maps checkout error codes to user-facing messages. A caller creates an id with newRequestId
 * and puts it in the selection, then checks quoteMatches and destination against that same
 * selection, whose requestId must equal the quoteId. destination returns the checkout URL only
 * while the order is still payable and the URL has exactly the expected shape. Every timestamp
 * goes through isFuture, so a missing or unparseable time counts as expired.
 */
package ru.dratalia.vpn.core.model

import java.net.URI
import java.time.Instant
import java.util.Locale
import java.util.UUID

/**
 * Every server value is checked for equality against the user's exact
 * selection, and every checkout target is parsed rather than trusted as a
 * string.
 */
object AccountCheckoutPolicy {
    const val ELSEWHERE_CODE = "existing_subscription_elsewhere"
    const val REAUTH_CODE = "commercial_reauthentication_required"
    const val REPLACEMENT_CONSENT_CODE = "replacement_recurring_cancellation_required"
    const val REPLACEMENT_PENDING_CODE = "replacement_recurring_cancellation_pending"
    const val REPLACEMENT_MULTIPLE_CODE = "replacement_multiple_active_grants"
    val PERIODS = listOf(1, 3, 12)
    val TARIFFS = setOf("start", "egoist", "profi", "maximum")
    val METHODS = setOf("card", "sbp")
    // The checkout URL fragment must carry a bounded capability token.
    private val capability = Regex("""^capability=cr2\.[A-Za-z0-9_.-]{20,4096}""" + '$')

    /**
     * The lowercased random UUID passes the round-trip and version-4 checks in validSelection.
     */
    fun newRequestId(): String = UUID.randomUUID().toString().lowercase(Locale.ROOT)

    fun validSelection(selection: AccountPurchaseSelection): Boolean {
        // runCatching turns a malformed id into false, and the round-trip equality rejects
        // non-canonical forms such as uppercase hex, because UUID.toString emits lowercase.
        val canonicalUuid = runCatching {
            UUID.fromString(selection.requestId).toString() == selection.requestId &&
                UUID.fromString(selection.requestId).version() == 4
        }.getOrDefault(false)
        // Only one-off purchases pass, so a selection with autoRenew set is rejected even if its
        // tariff, method and period are valid.
        return canonicalUuid &&
            selection.tariffId in TARIFFS &&
            selection.paymentMethod in METHODS &&
            selection.periodMonths in PERIODS &&
            !selection.autoRenew
    }

    /**
     * A quote also needs a positive price in RUB and an expiry strictly after now, so one expiring
     * exactly at now fails.
     */
    fun quoteMatches(
        quote: AccountPurchaseQuote,
        selection: AccountPurchaseSelection,
        now: Instant = Instant.now(),
    ): Boolean = quote.quoteId == selection.requestId &&
        quote.tariffId == selection.tariffId &&
        quote.paymentMethod == selection.paymentMethod &&
        quote.autoRenew == selection.autoRenew &&
        quote.periodMonths == selection.periodMonths &&
        quote.totalMinor > 0 &&
        quote.currency == "RUB" &&
        isFuture(quote.expiresAt, now)

    fun destination(
        result: AccountPurchaseResult,
        selection: AccountPurchaseSelection,
        now: Instant = Instant.now(),
    ): String? {
        // A result for another request, or one already paid, confirmed, cancelled or expired,
        // yields null before the URL is examined.
        if (result.quoteId != selection.requestId ||
            result.paid ||
            result.orderState in setOf("paid", "cancelled", "expired") ||
            result.paymentState == "confirmed" ||
            !isFuture(result.expiresAt, now)
        ) return null
        val raw = result.checkoutUrl ?: return null
        // Whitespace, control characters and backslashes are rejected before the text reaches URI
        // parsing.
        if (raw.length > 4096 || raw.any { it.isWhitespace() || it.isISOControl() || it == '\\' }) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        // Port -1 means no explicit port, so even a written-out default port fails, and user info
        // and query must be absent.
        if (uri.scheme != "https" ||
            uri.host != "vpn-service.example" ||
            uri.port != -1 ||
            uri.rawUserInfo != null ||
            uri.rawPath != "/commercial-checkout" ||
            uri.rawQuery != null
        ) return null
        val fragment = uri.rawFragment ?: return null
        // The whole fragment must be the capability pair, so a token of 19 characters after the
        // prefix fails, as does any extra parameter.
        if (!capability.matches(fragment)) return null
        return raw
    }

    fun accountEmail(telegramId: String?): String? {
        val value = telegramId?.trim().orEmpty()
        if (!value.startsWith("email:", ignoreCase = true)) return null
        // The first six characters are the prefix; the rest is kept only if it has an @ and at
        // most 254 characters.
        val email = value.substring(6).trim().lowercase(Locale.ROOT)
        return if (email.contains('@') && email.length <= 254) email else null
    }

    fun isFuture(raw: String?, now: Instant = Instant.now()): Boolean =
        raw != null && runCatching { Instant.parse(raw) }.getOrNull()?.isAfter(now) == true

    /**
     * Only the code picks the text, not the status, and an unknown code falls through to a generic
     * message that shows the raw code.
     */
    fun message(error: AccountCheckoutException): String = when (error.code) {
        ELSEWHERE_CODE ->
            "У вас уже есть подписка, оплаченная на сайте или в боте."
        REAUTH_CODE ->
            "Для оплаты подтвердите вход кодом из письма."
        REPLACEMENT_CONSENT_CODE ->
            "На аккаунте включено автопродление прошлой подписки. Его нужно отключить, чтобы оформить новую."
        REPLACEMENT_PENDING_CODE ->
            "Отключение прошлого автопродления ещё подтверждается. Повторите через минуту."
        REPLACEMENT_MULTIPLE_CODE ->
            "На аккаунте несколько активных подписок. Напишите в поддержку — поможем оформить новую."
        "commercial_auth_required" ->
            "Войдите заново, чтобы оплатить."
        "commercial_account_unavailable" ->
            "Аккаунт пока не готов к оплате. Напишите в поддержку — поможем."
        "commercial_quote_changed" ->
            "Цена или счёт устарели. Выберите тариф ещё раз."
        "commercial_intent_expired" ->
            "Цена или счёт устарели. Выберите тариф ещё раз."
        "commercial_intent_not_recoverable" ->
            "Счёт не был создан. Нажмите «Оплатить» ещё раз."
        "commercial_intent_rate_limited" ->
            "Слишком много попыток. Подождите минуту."
        "commercial_checkout_unavailable" ->
            "Оплата временно недоступна. Попробуйте через минуту."
        else ->
            "Не удалось создать счёт (${error.code}). Попробуйте ещё раз или напишите в поддержку."
    }
}
