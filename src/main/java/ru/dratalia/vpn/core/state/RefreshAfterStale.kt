/*
 * Delegates directly to refreshAccessAfterUnauthorized, passing stale and returning its result.
 */
package ru.dratalia.vpn.core.state

internal suspend fun VpnAppState.refreshAfterStale(stale: String): Boolean =
    refreshAccessAfterUnauthorized(stale)
