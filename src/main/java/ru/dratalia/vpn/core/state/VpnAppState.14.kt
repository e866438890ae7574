package ru.dratalia.vpn.core.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.model.AppearanceMode
import ru.dratalia.vpn.core.model.RoutingMode
import ru.dratalia.vpn.core.model.StealthMode
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.util.RegionRiskDetector
import ru.dratalia.vpn.core.util.SingBoxRouting

class VpnAppState(private val storage: IdentityStorage) {
  /**
   * SupervisorJob keeps one failed storage write from cancelling the scope, so later launches
   * still run.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  private val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)

  private val _routingMode = MutableStateFlow(RoutingMode.ALL_TRAFFIC)
  private val _stealthMode = MutableStateFlow(StealthMode.AUTO)
  private val _appearance = MutableStateFlow(AppearanceMode.SYSTEM)
  private val _sitePresetEnabled = MutableStateFlow<Map<String, Boolean>>(emptyMap())
  private val _customSites = MutableStateFlow<List<String>>(emptyList())

  private fun clearStaleSitesRequiredError() {
    // Runs after the routing mode and site lists are updated, because the check reads both current
    // values.
    if (_connectionState.value.isStaleSitesRequiredError(_routingMode.value, getEnabledSiteCount())) {
      _connectionState.value = VPNConnectionState.Disconnected
    }
  }

  fun setRoutingMode(mode: RoutingMode) {
    if (_routingMode.value == mode) return
    _routingMode.value = mode
    // Persisted as the lowercased enum name, e.g. ALL_TRAFFIC becomes "all_traffic".
    scope.launch { storage.setRoutingMode(mode.name.lowercase()) }
    clearStaleSitesRequiredError()
    restartTunnelForPolicyChange()
  }

  fun setStealthMode(mode: StealthMode) {
    if (_stealthMode.value == mode) return
    _stealthMode.value = mode
    scope.launch { storage.setStealthMode(mode.name.lowercase()) }
    val resolved = RegionRiskDetector.resolvedStealth(mode)
    showToast("Маскировка: ${mode.title} → ${resolved.title}")
    // Reconnects only while Connected or Connecting, so the new stealth mode takes effect; when
    // idle it is only stored.
    if (_connectionState.value is VPNConnectionState.Connected || _connectionState.value is VPNConnectionState.Connecting) {
      disconnect()
      connect()
    }
  }

  fun setAppearance(mode: AppearanceMode) {
    if (_appearance.value == mode) return
    _appearance.value = mode
    scope.launch { storage.setAppearance(mode.apiValue) }
    showToast("Тема: ${mode.title}")
  }

  fun setPresetEnabled(id: String, enabled: Boolean) {
    // Enabling or disabling a preset also switches routing to SITES and persists that mode.
    if (_routingMode.value != RoutingMode.SITES) {
      _routingMode.value = RoutingMode.SITES
      scope.launch { storage.setRoutingMode(RoutingMode.SITES.name.lowercase()) }
    }
    _sitePresetEnabled.update { it + (id to enabled) }
    // Snapshot of enabled preset ids taken before the write is launched
    val enabledIds = _sitePresetEnabled.value.filterValues { it }.keys
    scope.launch { storage.setEnabledSitePresets(enabledIds) }
    clearStaleSitesRequiredError()
    restartTunnelForPolicyChange()
  }

  fun addCustomSite(raw: String) {
    val host = SingBoxRouting.normalizeHost(raw)
    if (host == null) {
      showToast("Укажите домен, например twitch.tv")
      return
    }
    // The duplicate check uses the normalized host, not the raw input.
    if (_customSites.value.contains(host)) {
      showToast("Уже добавлено")
      return
    }
    _customSites.value = _customSites.value + host
    // The list is read when the coroutine runs, not when it is launched.
    scope.launch { storage.setCustomSites(_customSites.value.toSet()) }
    if (_routingMode.value != RoutingMode.SITES) {
      _routingMode.value = RoutingMode.SITES
      scope.launch { storage.setRoutingMode(RoutingMode.SITES.name.lowercase()) }
    }
    clearStaleSitesRequiredError()
    restartTunnelForPolicyChange()
    showToast("Добавлено: $host")
  }

  fun removeCustomSite(host: String) {
    val next = _customSites.value.filter { it != host }
    // An unchanged list means the host was absent, so nothing is written and the tunnel is not
    // restarted.
    if (next == _customSites.value) return
    _customSites.value = next
    scope.launch { storage.setCustomSites(_customSites.value.toSet()) }
    if (_routingMode.value == RoutingMode.SITES) restartTunnelForPolicyChange()
  }

}
