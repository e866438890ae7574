/*
 * Re-runs quote with the same tariff, method, months and acknowledgement arguments.
 */
package ru.dratalia.vpn.core.state

internal suspend fun AccountCheckoutController.retryQuote(
    tariffId: String,
    method: String,
    months: Int,
    acknowledgeSeparate: Boolean,
) {
    quote(tariffId, method, months, acknowledgeSeparate)
}
