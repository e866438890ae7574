/*
 * Retries a profile load once after a successful refresh on unauthorized errors, and polls payment
 * access while the account stays current.
 */
package ru.dratalia.vpn.core.state

import java.util.concurrent.CancellationException

suspend fun <T> recoverAuthenticatedProfile(
    load: suspend () -> T,
    isUnauthorized: (Exception) -> Boolean,
    refresh: suspend () -> Boolean,
): T = try {
    load()
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    // Other errors, or a failed refresh, rethrow the original error; a second failure propagates.
    if (!isUnauthorized(error) || !refresh()) throw error
    load()
}

suspend fun awaitPaymentAccess(
    attempts: Int = 8,
    isCurrentAccount: suspend () -> Boolean,
    checkAccess: suspend () -> Boolean,
    pause: suspend () -> Unit,
): Boolean {
    repeat(attempts.coerceAtLeast(1)) { attempt ->
        if (!isCurrentAccount()) return false
        val ok = try {
            checkAccess()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
        if (!isCurrentAccount()) return false
        if (ok) return true
        // No pause follows the final attempt; an attempts value of zero still runs once without
        // pausing.
        if (attempt + 1 < attempts) pause()
    }
    return false
}
