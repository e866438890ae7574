/*
 * Retries order recovery by delegating straight to recover without arguments.
 */
package ru.dratalia.vpn.core.state

internal suspend fun AccountCheckoutController.retryRecover() {
    recover()
}
