/*
 * Suspending check that reports whether VPN permission is granted.
 */
package ru.dratalia.vpn.core.tunnel

interface VpnPermissionGate {
    suspend fun ensureGranted(): Boolean
}
