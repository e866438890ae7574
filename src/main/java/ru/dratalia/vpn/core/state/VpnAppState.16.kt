package ru.dratalia.vpn.core.state

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.model.RoutingMode
import ru.dratalia.vpn.core.model.StealthMode
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.model.VPNSessionConfig
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.tunnel.TunnelController
import ru.dratalia.vpn.core.util.RegionRiskDetector
import ru.dratalia.vpn.core.util.ServerCheckPolicy
import ru.dratalia.vpn.core.util.SingBoxConfigSanitizer
import ru.dratalia.vpn.core.util.SingBoxFeedLocations
import ru.dratalia.vpn.core.util.TrustedRoutingPolicy

// This file shows part 15 of 24 of the VpnAppState class. It holds the tunnel preparation
// with stealth fallback, the routing session builder, and the disconnect logic.
// Members used here but declared in other parts:
//   internal val api: ApiClient
//   fun getEnabledProxyDomains(): List<String>
//   suspend fun refreshLocations()
//   private suspend fun loadHappFeedBody(): String?
//   internal fun nextFailoverLocation(afterId: String): VPNLocation?
//   fun showToast(message: String)
//   private class PreparedRoutingSession
class VpnAppState(context: Context) {
    internal val storage = IdentityStorage(context.applicationContext)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var trafficJob: Job? = null
    private var connectJob: Job? = null
    private var restartJob: Job? = null
    private var serverCheckJob: Job? = null
    private var switchJob: Job? = null
    internal lateinit var tunnel: TunnelController

    internal val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)
    internal val _selectedLocation = MutableStateFlow<VPNLocation?>(null)
    internal val _usesAutoRegion = MutableStateFlow(true)
    private val _routingMode = MutableStateFlow(RoutingMode.FULL)
    private val _stealthMode = MutableStateFlow(StealthMode.AUTO)
    private val _lastStealthSummary = MutableStateFlow<String?>(null)
    private val _connectedSeconds = MutableStateFlow(0)
    private val _uploadBytes = MutableStateFlow(0L)
    private val _downloadBytes = MutableStateFlow(0L)
    internal val _lastError = MutableStateFlow<String?>(null)
    private val _trafficAvailable = MutableStateFlow(false)

    /**
     * Tries the selected location with the primary stealth level first. On failure, and only when
     * escalation is allowed and delivery is not native, it retries once with MAX stealth on the
     * next failover location, or on the same one if there is none. A second failure propagates to
     * the caller.
     */
    internal suspend fun prepareTunnelWithStealth(escalateOnFailure: Boolean) {
        // Native delivery can start with no selection, so locations are refreshed first. It throws
        // if the subscription still yields none, preferring the last recorded error message.
        if (_selectedLocation.value == null && api.usesNativeDelivery) {
            refreshLocations()
            if (_selectedLocation.value == null) {
                throw ApiException(_lastError.value ?: "В подписке нет доступных серверов")
            }
        }
        // Without native delivery and with no selection, nothing is prepared and no error is
        // raised.
        val loc = _selectedLocation.value ?: return
        var current = loc
        val region = RegionRiskDetector.getDetectedRegionCode()
        // AUTO is not sent as is. The first attempt maps it to STANDARD and leaves MAX for
        // escalation.
        val primaryStealth = if (_stealthMode.value == StealthMode.AUTO) {
            StealthMode.STANDARD.apiValue
        } else {
            _stealthMode.value.apiValue
        }
        try {
            val prepared = sessionWithRoutingOverlay(current, primaryStealth, region)
            tunnel.prepare(prepared.session, prepared.routingPolicy)
            return
        } catch (error: Exception) {
            // Native delivery has no stealth escalation path, so its failures always surface
            // unchanged.
            if (api.usesNativeDelivery || !escalateOnFailure) throw error
        }
        val maxStealth = StealthMode.MAX.apiValue
        nextFailoverLocation(current.id)?.let { next ->
            current = next
            _selectedLocation.value = next
            // The failover choice is persisted so later connects start from the location that was
            // escalated to.
            storage.setSelectedLocationId(next.id)
        }
        showToast("Усиленная маскировка · ${current.displayTitle}")
        // MAX is not STANDARD or AUTO, so without native delivery this attempt skips the feed and
        // asks the API for the session.
        val prepared = sessionWithRoutingOverlay(current, maxStealth, region)
        tunnel.prepare(prepared.session, prepared.routingPolicy)
    }

    private suspend fun sessionWithRoutingOverlay(
        loc: VPNLocation,
        stealth: String,
        region: String,
        routingPolicyOverride: TrustedRoutingPolicy? = null,
        probeSingleNode: Boolean = false,
    ): PreparedRoutingSession {
        // An explicit override always wins over the user's routing mode.
        val routingPolicy = routingPolicyOverride ?: when (_routingMode.value) {
            RoutingMode.FULL -> TrustedRoutingPolicy.full()
            RoutingMode.SMART -> TrustedRoutingPolicy.smart()
            RoutingMode.SITES -> TrustedRoutingPolicy.sites(getEnabledProxyDomains())
        }
        // The feed config is only used for native delivery or the STANDARD/AUTO stealth levels.
        // Other levels fall through to the API session.
        val happSingbox = if (api.usesNativeDelivery || stealth == StealthMode.STANDARD.apiValue || stealth == StealthMode.AUTO.apiValue) {
            loadHappFeedBody()?.let { body ->
                if (ServerCheckPolicy.usePooledAutoConfig(
                        connectToAutomatic = _usesAutoRegion.value,
                        selectedNativeServer = api.usesNativeDelivery,
                        probeSingleServer = probeSingleNode,
                    )
                ) {
                    val endpoints = SingBoxFeedLocations.autoEndpoints(body)
                    val ranked = coroutineScope { endpoints }
                    SingBoxFeedLocations.autoConfigFromFeedBody(body, ranked)
                } else {
                    SingBoxFeedLocations.focusedConfigFromFeedBody(
                        plainBody = body,
                        server = loc.id,
                        displayName = loc.displayName,
                    )
                }
            }
        } else {
            null
        }
        // Native delivery has no API fallback, so a location missing from the feed is a hard
        // error.
        if (api.usesNativeDelivery && happSingbox == null) {
            throw ApiException("Выбранный сервер отсутствует в подписке. Обновите список")
        }
        val session = if (happSingbox != null) {
            _lastStealthSummary.value = "happ · ${StealthMode.STANDARD.title}"
            VPNSessionConfig(
                server = loc.id,
                mode = "full",
                protocol = "full",
                location = loc.displayName,
                ip = "",
                singboxConfig = happSingbox,
                config = happSingbox,
                stealthLevel = StealthMode.STANDARD.apiValue,
                routingPolicy = "canonical_happ_feed",
                regionCode = region,
            )
        } else {
            api.vpnSessionConfig(loc.id, "full", stealth = stealth, regionCode = region)
        }
        _lastStealthSummary.value = listOfNotNull(session.stealthLevel, session.encryption?.obfuscation).joinToString(" · ").ifBlank { null }
        val singbox = SingBoxConfigSanitizer.sanitizeForTrustedLocalPlan(session.singboxConfig, routingPolicy)
        return PreparedRoutingSession(
            session = session.copy(singboxConfig = singbox),
            routingPolicy = routingPolicy,
        )
    }

    /**
     * Background jobs are cancelled first so none of them can restart or switch the tunnel while
     * it stops.
     */
    fun disconnect() {
        switchJob?.cancel()
        serverCheckJob?.cancel()
        restartJob?.cancel()
        connectJob?.cancel()
        trafficJob?.cancel()
        // The stop runs asynchronously. State and counters below are reset immediately, before the
        // tunnel has actually stopped.
        scope.launch { tunnel.stop() }
        _connectionState.value = VPNConnectionState.Disconnected
        _connectedSeconds.value = 0
        _uploadBytes.value = 0
        _trafficAvailable.value = false
        _downloadBytes.value = 0
    }
}
