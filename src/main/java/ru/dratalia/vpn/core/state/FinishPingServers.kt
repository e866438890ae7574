package ru.dratalia.vpn.core.state

import ru.dratalia.vpn.core.model.VPNConnectionState

internal suspend fun VpnAppState.finishPingServers(
    endpointIdsInRun: Set<String>,
    verifiedIds: Set<String>,
    originalAuto: Boolean,
    originalSelectedId: String?,
) {
    if (endpointIdsInRun.isNotEmpty() && verifiedIds.isNotEmpty()) {
        val verified = _locations.value.count { it.id in verifiedIds && it.pingMs != null && it.healthStatus == "up" }
        val unavailable = (endpointIdsInRun.size - verifiedIds.size).coerceAtLeast(0)

        // E.g. 5 in run, 3 verified, 2 of them up with ping: (2, 1, 2).
        _serverCheckStopped.value = Triple(verified, verifiedIds.size - verified, unavailable)
        stoppedCheckIds = verifiedIds.toSet()
        stoppedCheckAtMs = System.currentTimeMillis()
    }
    tunnel.stop()

    // Restore choices from before the check; a vanished selected id clears the selection.
    _usesAutoRegion.value = originalAuto
    storage.setUsesAutoRegion(originalAuto)
    _selectedLocation.value = _locations.value.firstOrNull { it.id == originalSelectedId }
    storage.setSelectedLocationId(_selectedLocation.value?.id)
    _connectionState.value = VPNConnectionState.Disconnected
}
