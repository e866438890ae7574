/*
 * Retries starting an order by passing the renewal flag to start.
 */
package ru.dratalia.vpn.core.state

internal suspend fun AccountCheckoutController.retryStart(cancelPreviousRenewal: Boolean) {
    start(cancelPreviousRenewal)
}
