package ru.dratalia.vpn.core.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.util.RegionRisk
import ru.dratalia.vpn.core.util.RegionRiskDetector

// This file is an excerpt: part 12 of 24 of the VpnAppState class. It covers choosing a
// server or the automatic region, restoring the saved choice at start, picking the best
// or next failover location, and switching servers with rollback on failure.
// Members used here but declared in other parts:
//   fun connect()
//   fun disconnect()
//   fun showToast(message: String)
class VpnAppState {
    private val storage: IdentityStorage = TODO()
    private val scope: CoroutineScope = TODO()
    private val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)

    private val _locations = MutableStateFlow<List<VPNLocation>>(emptyList())

    private val _selectedLocation = MutableStateFlow<VPNLocation?>(null)

    private val _usesAutoRegion = MutableStateFlow(false)
    val usesAutoRegion: StateFlow<Boolean> = _usesAutoRegion

    private var switchJob: Job? = null

    fun selectLocation(location: VPNLocation) {
        val wasConnected = _connectionState.value is VPNConnectionState.Connected
        // A previous server is kept only while connected; null means a switch that fails is not
        // rolled back.
        val previous = if (wasConnected) _selectedLocation.value else null
        val previousAuto = _usesAutoRegion.value
        
        // Состояние соединения после смены сервера
        _connectionState.value = stateAfterServerChange(_connectionState.value)
        
        _usesAutoRegion.value = false
        _selectedLocation.value = location
        scope.launch {
            storage.setUsesAutoRegion(false)
            storage.setSelectedLocationId(location.id)
        }

        if (wasConnected) {
            switchServerKeepingLast(previous, previousAuto)
        }
        showToast("Сервер: ${location.displayTitle}")
    }

    fun selectAutoRegion() {
        val wasConnected = _connectionState.value is VPNConnectionState.Connected
        val previous = if (wasConnected) _selectedLocation.value else null
        val previousAuto = _usesAutoRegion.value
        
        // Состояние соединения после смены сервера
        _connectionState.value = stateAfterServerChange(_connectionState.value)

        _usesAutoRegion.value = true
        _selectedLocation.value = bestLocationForCurrentRegion(_locations.value)
        scope.launch {
            storage.setUsesAutoRegion(true)
            storage.setSelectedLocationId(_selectedLocation.value?.id)
        }

        if (wasConnected) {
            switchServerKeepingLast(previous, previousAuto)
        }
        showToast("Автоматический регион")
    }

    private fun switchServerKeepingLast(
        previous: VPNLocation?,
        previousAuto: Boolean,
    ) {
        // Cancels any earlier rollback watcher, so an old switch's outcome can't restore a stale
        // server over this newer choice.
        switchJob?.cancel()
        disconnect()
        connect()
        // No rollback is possible without a previous server, so no watcher is started.
        if (previous == null) return
        // Ждём исхода подключения; при ошибке возвращаем прежний сервер
        switchJob = scope.launch {
            // Suspends until the first Connected or Error state, and stays suspended if neither
            // comes, until the next switch cancels it.
            val outcome = _connectionState.first { it is VPNConnectionState.Connected || it is VPNConnectionState.Error }
            if (outcome !is VPNConnectionState.Error) return@launch

            _usesAutoRegion.value = previousAuto
            _selectedLocation.value = previous
            storage.setUsesAutoRegion(previousAuto)
            storage.setSelectedLocationId(previous.id)
            showToast("Не удалось переключиться. Возвращаем сервер: ${previous.displayTitle}")
            // Waits one second after the toast before reconnecting to the restored server.
            delay(1000L)
            connect()
        }
    }

    private suspend fun restoreOrPickLocation() {
        val locations = _locations.value
        val auto = storage.usesAutoRegion()
        _usesAutoRegion.value = auto
        
        if (auto) {
            _selectedLocation.value = bestLocationForCurrentRegion(locations)
            storage.setSelectedLocationId(_selectedLocation.value?.id)
            return
        }

        val savedId = storage.getSelectedLocationId()
        if (savedId != null) {
            // A saved server is reused only if it is still in the list and healthy; otherwise the
            // automatic region takes over.
            locations.firstOrNull { it.id == savedId && it.isHealthy() }?.let {
                _selectedLocation.value = it
                return
            }
        }

        // The fallback turns automatic mode on and saves that, so the next start also uses
        // automatic mode.
        _usesAutoRegion.value = true
        storage.setUsesAutoRegion(true)
        _selectedLocation.value = bestLocationForCurrentRegion(locations)
        storage.setSelectedLocationId(_selectedLocation.value?.id)
    }

    internal fun bestLocationForCurrentRegion(locations: List<VPNLocation>): VPNLocation? {
        val healthy = locations.filter { it.isHealthy() }
        // Returns null when no location is healthy, which leaves the selection empty.
        if (healthy.isEmpty()) return null
        // Live means a known ping and a status of "up" in any case; if none are live, every
        // healthy location stays a candidate.
        val live = healthy.filter { it.pingMs != null && it.healthStatus?.lowercase() == "up" }
        val candidates = live.ifEmpty { healthy }

        // Under HIGH or MEDIUM risk, a block-recommended location wins, then a stealth-ready
        // "foreign_exit"; otherwise the sort below decides.
        when (RegionRiskDetector.risk) {
            RegionRisk.HIGH, RegionRisk.MEDIUM -> {
                candidates.firstOrNull { it.recommendedForBlocks }?.let { return it }
                candidates.firstOrNull { it.stealthReady && it.role == "foreign_exit" }?.let { return it }
            }
            else -> Unit
        }

        return candidates
            .sortedWith(
                compareBy<VPNLocation> { it.role != "standard_vpn" }
                    .thenBy { -(it.selectionScore ?: 0) }
                    .thenBy { it.pingMs ?: Int.MAX_VALUE },
            )
            .firstOrNull()
    }

    internal fun nextFailoverLocation(afterId: String?): VPNLocation? {
        val locations = _locations.value
        val candidates = locations
            .filter { it.isHealthy() && it.id != afterId }
            .let { healthy ->
                val live = healthy.filter { it.pingMs != null && it.healthStatus?.lowercase() == "up" }
                live.ifEmpty { healthy }
            }
        // Any risk other than LOW takes the first match in list order, with no sorting and no role
        // check on stealth-ready.
        if (RegionRiskDetector.risk != RegionRisk.LOW) {
            return candidates.firstOrNull { it.recommendedForBlocks }
                ?: candidates.firstOrNull { it.stealthReady }
                ?: candidates.firstOrNull()
        }
        return candidates
            .minWithOrNull(
                compareBy<VPNLocation> { it.role != "standard_vpn" }
                    .thenBy { -(it.selectionScore ?: 0) }
                    .thenBy { it.pingMs ?: Int.MAX_VALUE },
            )
    }

}
