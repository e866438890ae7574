package ru.dratalia.vpn.core.state

import android.content.Context
import android.net.VpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dratalia.vpn.core.model.AppTab
import ru.dratalia.vpn.core.model.RoutingMode
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.tunnel.TunnelController
import ru.dratalia.vpn.core.util.NetworkAvailability

class VpnAppState(
    private val context: Context,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private var tunnel: TunnelController,
) {
    private var connectJob: Job? = null
    private var restartJob: Job? = null
    private var serverCheckJob: Job? = null
    private var trafficJob: Job? = null

    private var useMockApi = DebugFlags.useMockApi
    fun applyMockApiEnabled(enabled: Boolean) {
        useMockApi = enabled
    }

    private fun restartTunnelForPolicyChange() {
        // A restart happens only when a session is up or being set up.
        if (_connectionState.value !is VPNConnectionState.Connected &&
            _connectionState.value !is VPNConnectionState.Connecting
        ) {
            return
        }
        if (_selectedTab.value != AppTab.MODE) {
            showToast("Режим изменён — переподключаем VPN…")
        }
        serverCheckJob?.cancel()
        restartJob?.cancel()
        // All running work is cancelled so stale connect, check or traffic updates cannot
        // overwrite the restarted session. A newer policy change also replaces an earlier pending
        // restart.
        connectJob?.cancel()
        trafficJob?.cancel()
        _connectionState.value = VPNConnectionState.Connecting
        _connectedSeconds.value = 0
        _uploadBytes.value = 0
        _downloadBytes.value = 0
        _trafficAvailable.value = false
        restartJob = scope.launch {
            // A failing stop must not block the reconnect that follows.
            runCatching { tunnel.stop() }
            delay(400)
            // Continue only if nothing changed the state during the 400 ms pause, such as a
            // disconnect. The state is set to Disconnected first, so an early return inside
            // connect() cannot leave it stuck at Connecting.
            if (_connectionState.value is VPNConnectionState.Connecting) {
                _connectionState.value = VPNConnectionState.Disconnected
                connect()
            }
        }
    }

    // MARK: - Server check cancel

    fun stopServerCheck() {
        if (!_isPingingServers.value) return
        serverCheckJob?.cancel()
        showToast("Проверка серверов остановлена")
    }

    // MARK: - VPN toggle

    fun toggleVpn() {
        // While servers are being checked, the toggle stops the check instead of changing the
        // connection.
        if (_isPingingServers.value) {
            stopServerCheck()
            return
        }
        when (_connectionState.value) {
            is VPNConnectionState.Disconnected, is VPNConnectionState.Error -> connect()
            is VPNConnectionState.Connecting, is VPNConnectionState.Connected -> disconnect()
        }
    }

    fun connect() {
        if (_isPingingServers.value) {
            showToast("Идёт проверка серверов. Нажмите переключатель, чтобы остановить её")
            return
        }
        // Sites mode with no enabled sites is refused, and the Mode tab is opened so sites can be
        // picked.
        if (_routingMode.value == RoutingMode.SITES && enabledSiteCount == 0) {
            _connectionState.value = VPNConnectionState.Error("Выберите хотя бы один сайт в режиме «По сайтам»")
            _selectedTab.value = AppTab.MODE
            showToast("Выберите сайты для VPN")
            return
        }
        // A missing selection is an error only when locations exist. With an empty list, the
        // config is requested with a null id.
        if (_selectedLocation.value == null && _locations.value.isNotEmpty()) {
            _connectionState.value = VPNConnectionState.Error("Не выбран сервер")
            return
        }

        // A logged-in user without an active subscription may still connect when delivery is
        // native. That bootstrap session gets two config attempts instead of one.
        val bootstrapSession = !hasActiveDrataLiaSubscription && api.usesNativeDelivery && _user.value != null
        if (!hasActiveDrataLiaSubscription && !bootstrapSession) {
            _connectionState.value = VPNConnectionState.Disconnected
            _lastError.value = null
            showToast("У вас нет подписки")
            _showNoSubscriptionAlert.value = true
            return
        }

        // Without the real core, nothing is started, so the device's connection is left untouched.
        if (!tunnel.isRealCoreAvailable()) {
            _connectionState.value = VPNConnectionState.Error(
                "VPN-ядро не собрано (libbox). Подключение отключено, чтобы не оборвать интернет.",
            )
            showToast("Нет libbox.aar — см. scripts/fetch-libbox.sh")
            return
        }

        _connectionState.value = VPNConnectionState.Connecting
        // Only one connect attempt runs at a time.
        connectJob?.cancel()
        connectJob = scope.launch {
        try {
            if (useMockApi) delay(900)

            val prep = withContext(Dispatchers.Main) {
                VpnService.prepare(context)
            }
            // A non-null intent means the system still needs VPN consent. It is published for the
            // UI to launch, and the state drops back to Disconnected so the user can retry after
            // granting it.
            if (prep != null) {
                _pendingVpnPrepare.value = prep
                _connectionState.value = VPNConnectionState.Disconnected
                return@launch
            }

            var config: VpnSessionConfig? = null
            var configError: Throwable? = null
            val maxAttempts = if (bootstrapSession) 2 else 1
            for (attempt in 0 until maxAttempts) {
                val result = api.generateVpnConfig(selectedLocationId = _selectedLocation.value?.id)
                result.fold(
                    onSuccess = {
                        config = it
                        configError = null
                    },
                    onFailure = {
                        configError = it
                    },
                )
                if (config != null) break
                // The pause comes only after a failed first attempt. At most two requests are
                // made, with one 750 ms gap between them.
                if (bootstrapSession && attempt == 0) delay(750)
            }
            config ?: run {
                val msg = configError?.let { "GET /api/vpn/config: ${it.message}" }
                    ?: "Не удалось получить конфиг VPN"
                _connectionState.value = VPNConnectionState.Error(connectFailureText(msg))
                return@launch
            }
            val resolved = config!!

            _debugPanelState.value = DebugPanelState(
                connectionState = "connecting",
                selectedLocationName = _selectedLocation.value?.name ?: "—",
                selectedProtocol = _selectedProtocol.value.displayName,
                configLoaded = resolved.generatedConfig != null,
                endpointHost = resolved.endpointHost,
                endpointPort = resolved.endpointPort,
                lastError = null,
            )

            val startError = tunnel.start(
                config = resolved,
                routingPreferences = routingPreferences,
            )
            if (startError != null) {
                val msg = connectFailureText(startError)
                _connectionState.value = VPNConnectionState.Error(msg)
                _debugPanelState.value = _debugPanelState.value.copy(
                    connectionState = "Error: $msg",
                    lastError = msg,
                )
                return@launch
            }

            when (resolved.protocol) {
                VPNProtocol.AMNEZIA -> {
                    if (tunnel.isAmneziaBridgeAvailable()) {
                        _amneziaNativeState.value = "PREPARING"
                    } else {
                        _amneziaNativeState.value = "NOT_LINKED"
                        showToast("AmneziaWG: awg-bridge не собран (см. build/awg-bridge/INTEGRATION.md)")
                    }
                }
                else -> _amneziaNativeState.value = "DISCONNECTED"
            }

            // In mock mode the wait is skipped. Otherwise it waits up to 45 s for the tunnel.
            val vpnReady = if (useMockApi) true
            else VpnTunnelAwaiter.awaitVpnUp(context, timeoutMs = 45_000)

            if (!vpnReady && !useMockApi) {
                _connectionState.value = VPNConnectionState.Error(
                    "Не удалось проверить туннель. Если VPN включён — переключите сервер или выключите мобильную сеть.",
                )
                // This refresh runs in its own coroutine, apart from connectJob, after a 2 s
                // delay. Favorite flags are keyed by id from the refresh result, and an id missing
                // there becomes favorite only at index 0.
                scope.launch(Dispatchers.IO) {
                    delay(2000)
                    runCatching { api.refreshLocations() }.onSuccess {
                        val flags = it.associate { loc -> loc.id to loc.isFavorite }
                        _locations.value = api.getLocations().mapIndexed { i, loc ->
                            loc.copy(isFavorite = flags[loc.id] ?: (i == 0))
                        }
                    }
                }
                _debugPanelState.value = _debugPanelState.value.copy(
                    connectionState = "Error: connect handshake failed",
                    lastError = "VPN handshake",
                )
                return@launch
            }

            _connectionState.value = VPNConnectionState.Connected
            _connectedSeconds.value = 0
            startSessionTimer()
            startTrafficPolling()
            _debugPanelState.value = _debugPanelState.value.copy(
                connectionState = "connected",
                mode = "vpn",
                amneziaState = when (_amneziaNativeState.value) {
                    "PREPARING", "ACTIVE" -> "installed + active"
                    "NOT_LINKED" -> "bridge missing"
                    else -> "not used"
                },
                amneziaConnectedAt = if (_selectedProtocol.value == VPNProtocol.AMNEZIA) {
                    System.currentTimeMillis().toString()
                } else null,
                lastError = null,
            )

            val isAutoRegion = _usesAutoRegion.value
            var pingMs: Int? = null
            var healthStatus = "online"
            // For the Auto region, the connection is kept only if the endpoint answers a ping
            // within two tries.
            if (isAutoRegion) {
                val pinged = withContext(Dispatchers.IO) { verifySelectedVpnTraffic() }
                if (pinged == null) {
                    _connectionState.value = VPNConnectionState.Error(
                        "Туннель поднят, но трафик не идёт. Выключите мобильную сеть на телефоне и нажмите ещё раз.",
                    )
                    disconnect()
                    return@launch
                }
                pingMs = pinged
                // For example, a 80 ms ping gives "online" and a 150 ms ping gives "linked".
                healthStatus = if ((pinged ?: 999) < 120) "online" else "linked"
            }
            applyVerifiedPing(pingMs, healthStatus)
            verifySelectedVpnTraffic()
        } catch (e: Exception) {
            // A blank message falls back to the exception's toString().
            val detail = e.message?.takeIf { it.isNotBlank() } ?: e.toString()
            val msg = connectFailureText(detail)
            _connectionState.value = VPNConnectionState.Error(msg)
            _debugPanelState.value = _debugPanelState.value.copy(
                connectionState = "Error: $msg",
                lastError = msg,
            )
            stopSessionTimer()
            stopTrafficPolling()
        }
    }
    }

    private fun connectFailureText(message: String): String =
        if (useMockApi) {
            message
        } else {
            NetworkAvailability.failureMessage(
                message,
                NetworkAvailability.isUnderlyingInternetAvailable(context),
            )
        }

    /** Измеряет ping выбранного эндпоинта: две попытки с паузой 750 мс; null, если ответа нет. */
    private suspend fun verifySelectedVpnTraffic(): Int? {
        // The 750 ms pause is taken only between the two measurements.
        repeat(2) { attempt ->
            val ping = withContext(Dispatchers.IO) { tunnel.measureSelectedEndpointPing() }
            if (ping != null) return ping
            if (attempt == 0) delay(750)
        }
        return null
    }

    /** Не трогаем ping в «Авто» при нативной доставке. */
    private fun applyVerifiedPing(pingMs: Int?, healthStatus: String) {
        // With the Auto region and native delivery, the stored ping and health are left untouched.
        if (_usesAutoRegion.value && api.usesNativeDelivery) return
        val selected = _selectedLocation.value ?: return
        val updated = selected.copy(pingMs = pingMs, healthStatus = healthStatus)
        _selectedLocation.value = updated
        // The list entry with the same id is replaced, so the list matches the selected location.
        _locations.value = _locations.value.map { if (it.id == updated.id) updated else it }
    }

}
