package ru.dratalia.vpn.core.tunnel

/** Шлюз, который всегда считает разрешение на VPN выданным. */
object AlwaysGrantedVpnPermissionGate : VpnPermissionGate {
    /**
     * Never prompts; a start goes ahead without asking for consent.
     */
    override suspend fun ensureGranted(): Boolean = true
}
