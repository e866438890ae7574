/*
 * Ends a server ping run: if any endpoints were checked it records a verified/failed/unchecked
 * summary, then stops the tunnel, restores the region mode and selection from before the run, and
 * marks the connection disconnected.
 */
package ru.dratalia.vpn.core.state

import ru.dratalia.vpn.core.model.VPNConnectionState

internal suspend fun VpnAppState.finishPingServers(
    endpointIdsInRun: Set<String>,
    checkedIds: Set<String>,
    originalAuto: Boolean,
    originalSelectedId: String?,
) {
    if (endpointIdsInRun.isNotEmpty() && checkedIds.isNotEmpty()) {
        val verified = _locations.value.count { it.id in checkedIds && it.pingMs != null && it.healthStatus == "up" }
        // Clamped so more checked ids than ids in the run never gives a negative count.
        val unchecked = (endpointIdsInRun.size - checkedIds.size).coerceAtLeast(0)

        // E.g. 5 in run, 3 checked, 2 of them up with ping: (2, 1, 2).
        _serverCheckStopped.value = Triple(verified, checkedIds.size - verified, unchecked)
        stoppedCheckIds = checkedIds.toSet()
        stoppedCheckAtMs = System.currentTimeMillis()
    }
    tunnel.stop()

    _usesAutoRegion.value = originalAuto
    storage.setUsesAutoRegion(originalAuto)
    // Becomes null if the saved id is missing from the current list.
    _selectedLocation.value = _locations.value.firstOrNull { it.id == originalSelectedId }
    storage.setSelectedLocationId(_selectedLocation.value?.id)
    _connectionState.value = VPNConnectionState.Disconnected
}
