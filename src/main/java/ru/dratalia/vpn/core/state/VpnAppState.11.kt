package ru.dratalia.vpn.core.state

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import ru.dratalia.vpn.core.model.StealthMode
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.tunnel.TunnelController
import ru.dratalia.vpn.core.util.RegionRiskDetector
import ru.dratalia.vpn.core.util.ServerCheckPolicy
import ru.dratalia.vpn.core.util.TrustedRoutingPolicy

class VpnAppState(private val context: Context) {

    companion object {
        /** Сколько после остановки проверки её непроверенные серверы пропускаются при следующем запуске. */
        internal const val RECENT_STOP_WINDOW_MS = 30 * 60 * 1000L
    }

    val storage = IdentityStorage(context)
    lateinit var tunnel: TunnelController
    val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)
    val _locations = MutableStateFlow<List<VPNLocation>>(emptyList())
    val _selectedLocation = MutableStateFlow<VPNLocation?>(null)
    val _usesAutoRegion = MutableStateFlow(false)

    private var connectJob: Job? = null

    private var trafficJob: Job? = null

    private val _isPingingServers = MutableStateFlow(false)
    private val _serverCheckProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    private val _serverCheckEtaSec = MutableStateFlow<Int?>(null)
    private val _serverCheckSummary = MutableStateFlow<Pair<Int, Int>?>(null)
    val _serverCheckStopped = MutableStateFlow<Triple<Int, Int, Int>?>(null)

    private var serverCheckJob: Job? = null

    /** Серверы, проверку которых остановили, — кандидаты на пропуск. */
    var stoppedCheckIds: Set<String> = emptySet()

    var stoppedCheckAtMs: Long = 0L

    suspend fun pingServers() {
        if (_isPingingServers.value) return
        _isPingingServers.value = true
        val restoreAutoRegion = _usesAutoRegion.value
        val prevLocationId = _selectedLocation.value?.id
        // The running check's own Job is kept so it can be cancelled from outside. The finally
        // block clears it on every exit, including the early returns.
        serverCheckJob = kotlin.coroutines.coroutineContext[Job]
        _serverCheckSummary.value = null
        _serverCheckStopped.value = null
        _serverCheckEtaSec.value = null
        val startedAt = System.currentTimeMillis()
        val checkedIds = LinkedHashSet<String>()
        var endpointIds: Set<String> = emptySet()
        var okCount = 0
        try {
            if (!confirmNativeAccess()) { showToast("Для проверки серверов нужна активная подписка"); return }
            if (!tunnel.isRealCoreAvailable()) { showToast("VPN-ядро не установлено"); return }

            val endpoints = loadFeedEndpoints()
            if (endpoints.isEmpty()) {
                showToast("Нет адресов для пинга — обновите список")
                return
            }

            val wasConnected = _connectionState.value is VPNConnectionState.Connected
            val hadVpn = wasConnected || _connectionState.value is VPNConnectionState.Connecting
            // Any active connection is torn down first, because each probe brings the tunnel up
            // with its own single-node session.
            connectJob?.cancel(); trafficJob?.cancel()
            tunnel.stop()
            _connectionState.value = VPNConnectionState.Disconnected
            kotlinx.coroutines.delay(300)

            // If the registry sync fails, the earlier selection is restored and the VPN is
            // reconnected as if no check had run.
            if (!syncDeviceRegistry()) {
                _usesAutoRegion.value = restoreAutoRegion
                storage.setUsesAutoRegion(restoreAutoRegion)
                _selectedLocation.value = if (!restoreAutoRegion) {
                    _locations.value.find { it.id == prevLocationId }
                } else bestLocationForCurrentRegion(_locations.value)
                storage.setSelectedLocationId(_selectedLocation.value?.id)
                if (hadVpn && _selectedLocation.value?.isHealthy == true) connect()
                return
            }
            showToast("Проверяем ${endpoints.size} серверов через VPN…")
            val feedIds = endpoints.keys
            endpointIds = feedIds.toSet()

            // Сервер, проверку которого остановили за последние полчаса, не проверяем повторно — берём прошлый статус.
            val recentlyStopped = System.currentTimeMillis() - stoppedCheckAtMs <= RECENT_STOP_WINDOW_MS
            val skipIds: Set<String> = if (recentlyStopped) {
                stoppedCheckIds.filterTo(mutableSetOf()) { it in feedIds }
            } else mutableSetOf()
            // The stored ids are cleared whether or not they were used, so each stop affects only
            // the next run.
            stoppedCheckIds = emptySet()

            // Healthy ids are captured before statuses are reset below, so the probe order can
            // still see which servers were healthy before this run.
            val healthyIds = _locations.value.filter { it.isHealthy }.mapTo(LinkedHashSet()) { it.id }
            checkedIds.addAll(skipIds)
            // A skipped server counts as working only if it kept both a ping and the "up" status.
            okCount = _locations.value.count { loc ->
                loc.id in skipIds && loc.pingMs != null && loc.healthStatus == "up"
            }

            _locations.value = _locations.value.map { loc ->
                when {
                    loc.id in skipIds -> loc
                    loc.id in feedIds -> loc.withoutVerifiedReachability()
                    else -> loc.copy(healthStatus = "unreachable", pingMs = null)
                }
            }

            // Быстрая параллельная проверка доступности адресов перед полной проверкой через туннель.
            val reachableIds = LinkedHashSet<String>()
            // coroutineScope returns only after every connect attempt has finished.
            coroutineScope {
                for ((id, endpoint) in endpoints) {
                    if (id in skipIds) continue
                    launch(Dispatchers.IO) {
                        val reachable = runCatching {
                            Socket().use { socket -> socket.connect(InetSocketAddress(endpoint.first, endpoint.second)) }
                        }.isSuccess
                        // The connect attempts run in parallel on IO threads, so the shared set is
                        // locked on every add.
                        if (reachable) synchronized(reachableIds) { reachableIds.add(id) }
                    }
                }
            }

            _locations.value = _locations.value.map { loc ->
                if (loc.id !in reachableIds && loc.id !in skipIds && loc.id in endpoints) {
                    loc.copy(healthStatus = "unreachable", pingMs = null)
                } else loc
            }
            // Unreachable feed servers count as checked, so a later stop does not list them for
            // skipping.
            checkedIds.addAll(feedIds.filter { it !in skipIds && it !in reachableIds })

            val order = ServerCheckPolicy.probeOrder(
                _locations.value.filter { loc -> loc.id in reachableIds },
                { loc -> loc.id in healthyIds },
                { loc ->
                    val g = loc.group.orEmpty()
                    g.contains("smart", ignoreCase = true) ||
                        g.contains("whitelist", ignoreCase = true) ||
                        loc.role == "ru_entry" ||
                        loc.recommendedForBlocks
                },
            )
            val skippedCount = skipIds.size
            val totalServers = order.size + skippedCount
            for ((index, candidate) in order.withIndex()) {
                // The current entry is re-read because _locations has been replaced since the
                // order was built.
                val loc = _locations.value.find { it.id == candidate.id } ?: candidate
                _connectionState.value = VPNConnectionState.Connecting
                // Positions are offset by the skipped servers. With 3 skipped and 7 to probe, the
                // first probe shows "1" is really "4/10".
                val position = skippedCount + index
                _serverCheckProgress.value = position to totalServers
                showToast("Проверка ${position + 1}/$totalServers: ${loc.displayTitle}")
                var pingMs: Int? = null
                try {
                    val routed = sessionWithRoutingOverlay(
                        loc = loc,
                        stealth = StealthMode.STANDARD.apiValue,
                        region = RegionRiskDetector.detectedRegionCode,
                        routingPolicyOverride = TrustedRoutingPolicy.full(),
                        probeSingleNode = true,
                    )
                    tunnel.prepare(routed.session, routed.routingPolicy)
                    tunnel.start()
                    pingMs = verifySelectedVpnTraffic()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Сервер не прошёл проверку и остаётся без пинга.
                } finally {
                    // The tunnel is stopped after every probe, whether it succeeded, failed or was
                    // cancelled, so the next probe starts from a stopped tunnel.
                    runCatching { tunnel.stop() }
                    kotlinx.coroutines.delay(300)
                    _connectionState.value = VPNConnectionState.Disconnected
                }
                val checked = loc.copy(
                    healthStatus = if (pingMs == null) "unreachable" else "up",
                    pingMs = pingMs,
                )
                _locations.value = _locations.value.map { if (it.id == checked.id) checked else it }
                if (pingMs != null) okCount++
                checkedIds.add(checked.id)
                _serverCheckProgress.value = (skippedCount + index + 1) to totalServers
                _serverCheckEtaSec.value = ServerCheckPolicy.etaSeconds(
                    System.currentTimeMillis() - startedAt, index + 1, order.size
                )
            }

            // Серверы из списка без пинга и без явного статуса отказа помечаем недоступными.
            _locations.value = _locations.value.map { loc ->
                val status = loc.healthStatus?.lowercase(Locale.ROOT).orEmpty()
                // Feed servers still without a ping, such as skipped ones that never had one, end
                // up unreachable unless they already carry a failure status.
                if (loc.id in feedIds && loc.pingMs == null && status !in listOf("down", "offline", "unreachable")) {
                    loc.copy(healthStatus = "unreachable", pingMs = null)
                } else loc
            }
            _usesAutoRegion.value = restoreAutoRegion
            storage.setUsesAutoRegion(restoreAutoRegion)

            _selectedLocation.value = if (!restoreAutoRegion) {
                _locations.value.find { it.id == prevLocationId }
            } else bestLocationForCurrentRegion(_locations.value)
            storage.setSelectedLocationId(_selectedLocation.value?.id)

            val feedCount = _locations.value.count { it.id in feedIds }
            // For example, 10 feed servers with 7 working gives 3 failed. The count never goes
            // below zero.
            val failedCount = (feedCount - okCount).coerceAtLeast(0)
            _serverCheckSummary.value = okCount to failedCount
            showToast("Проверка завершена: $okCount работают · $failedCount недоступны")

            // The VPN is reconnected only if it was on before the check and the restored selection
            // is healthy.
            if (hadVpn && _selectedLocation.value?.isHealthy == true) connect()

        } catch (e: CancellationException) {
            // Проверку остановили: запоминаем непроверенные серверы и восстанавливаем выбор.
            withContext(NonCancellable) {
                // Unchecked servers are the feed ids that were never marked checked. If the check
                // was cancelled before the feed loaded, endpointIds is empty, so nothing is stored
                // for skipping.
                val remaining = endpointIds - checkedIds
                stoppedCheckIds = remaining
                stoppedCheckAtMs = System.currentTimeMillis()
                _serverCheckStopped.value = Triple(checkedIds.size, remaining.size, endpointIds.size)
                _usesAutoRegion.value = restoreAutoRegion
                storage.setUsesAutoRegion(restoreAutoRegion)
                _selectedLocation.value = if (!restoreAutoRegion) {
                    _locations.value.find { it.id == prevLocationId }
                } else bestLocationForCurrentRegion(_locations.value)
                storage.setSelectedLocationId(_selectedLocation.value?.id)
            }
            throw e
        } finally {
            serverCheckJob = null
            _serverCheckProgress.value = null
            _serverCheckEtaSec.value = null
            _isPingingServers.value = false
        }
    }

}
