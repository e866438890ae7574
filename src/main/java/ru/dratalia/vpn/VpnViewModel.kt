/*
 * Gives the UI one Android ViewModel over the VPN app state. Nearly every flow and action is
 * forwarded unchanged to a single VpnAppState built from identity storage and the debug harness.
 * The view model keeps only three pieces of state itself: the UI language, the offered app update
 * and the always-on notice, each in its own MutableStateFlow. The language choice and the update
 * snooze are also saved to a private SharedPreferences file. Launched work runs in viewModelScope,
 * so pending checks and waits are cancelled when the ViewModel is cleared. A non-null harness
 * turns on the mock remote catalog and turns off update checks.
 */
package ru.dratalia.vpn

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import ru.dratalia.vpn.core.analytics.AppAnalytics
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.AppTab
import ru.dratalia.vpn.core.model.AppearanceMode
import ru.dratalia.vpn.core.model.CheckoutResult
import ru.dratalia.vpn.core.model.NativeDevice
import ru.dratalia.vpn.core.model.PayMethod
import ru.dratalia.vpn.core.model.RoutingMode
import ru.dratalia.vpn.core.model.StealthMode
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.state.VpnAppState
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.support.SupportDiagnostics
import ru.dratalia.vpn.core.tunnel.DrataLiaVpnService
import ru.dratalia.vpn.core.tunnel.VpnPermissionGate
import ru.dratalia.vpn.core.util.AppUpdate
import ru.dratalia.vpn.core.util.AppUpdateCheck

class VpnViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Screenshot mode depends only on whether DebugHarness.current was non-null when this instance
     * was created; harness is captured once and not re-read.
     */
    val isScreenshotMode: Boolean get() = harness != null
    val screenshotSheet: String? get() = harness?.sheet

    private val harness = DebugHarness.current
    /**
     * The same preferences file holds the saved language and the update-snooze pair that
     * dismissAppUpdate writes and checkAppUpdate reads.
     */
    private val uiPreferences = app.getSharedPreferences("proon_ui", Context.MODE_PRIVATE)

    // Язык UI: язык харнесса, затем сохранённый выбор (SharedPreferences), иначе язык устройства.
    private val _language = MutableStateFlow(
        AppLanguage.fromCode(harness?.language)
            ?: AppLanguage.fromCode(uiPreferences.getString("app_language", null))
            ?: AppLanguage.deviceDefault(),
    )
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    private val storage = IdentityStorage(app.applicationContext)
    /**
     * useMockRemoteCatalog simply follows whether a harness is present, and the harness is also
     * handed to the state.
     */
    private val appState = VpnAppState(
        context = app.applicationContext,
        storage = storage,
        useMockRemoteCatalog = harness != null,
        harness = harness,
    )

    /**
     * These are the appState flows themselves, passed through without mapping, so the UI collects
     * them directly.
     */
    val privacyAcknowledged = appState.privacyAcknowledged
    val nativeDevicesMode = appState.nativeDevicesMode
    val nativeDevices = appState.nativeDevices
    val nativeDevicesError = appState.nativeDevicesError
    val phase = appState.phase
    val selectedTab = appState.selectedTab
    val connectionState = appState.connectionState
    val user = appState.user
    val accountRestoring = appState.accountRestoring
    val appConfig = appState.appConfig
    val homeBanner = appState.homeBanner
    val locations = appState.locations
    val selectedLocation = appState.selectedLocation
    val usesAutoRegion = appState.usesAutoRegion
    val plans = appState.plans
    val paymentPolicy = appState.paymentPolicy
    val devices = appState.devices
    val routingMode = appState.routingMode
    val stealthMode = appState.stealthMode
    val lastStealthSummary = appState.lastStealthSummary
    val appearance = appState.appearance
    val sitePresetEnabled = appState.sitePresetEnabled
    val customSites = appState.customSites
    val connectedSeconds = appState.connectedSeconds
    val uploadBytes = appState.uploadBytes
    val downloadBytes = appState.downloadBytes
    val trafficAvailable = appState.trafficAvailable
    val lastError = appState.lastError
    // The reason shown when a signed-in account has no active subscription: the last error of
    // the account, registry or server-list check.
    val subscriptionProblem = appState.lastError
    var loginEmailDraft: String = ""
    val networkLost = appState.networkLost
    val toastMessage = appState.toastMessage
    val showNoSubscriptionAlert = appState.showNoSubscriptionAlert
    val supportMessages = appState.supportMessages
    val supportSending = appState.supportSending
    val supportError = appState.supportError
    val deviceLoginWaiting = appState.deviceLoginWaiting
    val isRefreshingSubscription = appState.isRefreshingSubscription
    val isPingingServers = appState.isPingingServers
    val serverCheckProgress = appState.serverCheckProgress
    val serverCheckEtaSec = appState.serverCheckEtaSec
    val serverCheckSummary = appState.serverCheckSummary
    val serverCheckStopped = appState.serverCheckStopped

    /**
     * Computed getters rather than flows: each read asks appState again, so the value is current
     * but the UI is not notified when it changes.
     */
    val nativeDevicesPaused: Boolean get() = appState.nativeDevicesPaused
    val enabledSiteCount: Int get() = appState.enabledSiteCount
    val routingModeSummary: String get() = appState.routingModeSummary
    val stealthModeSummary: String get() = appState.stealthModeSummary
    val shouldShowPurchasePromo: Boolean get() = appState.shouldShowPurchasePromo
    val hasActiveDrataLiaSubscription: Boolean get() = appState.hasActiveDrataLiaSubscription
    val subscriptionExpiryForDisplay: String? get() = appState.subscriptionExpiryForDisplay
    val isRealCoreAvailable: Boolean get() = appState.isRealCoreAvailable
    /**
     * Builds the support report from the current snapshot of each flow. Only the Error state
     * carries text, and that message goes through SupportDiagnostics.scrub, with "-" when scrub
     * returns null.
     */
    fun diagnosticsText(appVersion: String): String {
        val stateLabel = when (val state = connectionState.value) {
            is VPNConnectionState.Disconnected -> "Disconnected"
            is VPNConnectionState.Connecting -> "Connecting"
            is VPNConnectionState.Connected -> "Connected"
            is VPNConnectionState.Error -> "Error: " + (SupportDiagnostics.scrub(state.message) ?: "-")
        }
        // The location is reported as "auto" when auto-region is on, otherwise the selected
        // location id, or "-" when none is selected.
        return SupportDiagnostics.build(
            appVersion = appVersion,
            androidVersion = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
            deviceModel = Build.MANUFACTURER + " " + Build.MODEL,
            connectionState = stateLabel,
            routingPlan = routingMode.value.apiPlan,
            stealthProfile = stealthMode.value.apiValue,
            location = if (usesAutoRegion.value) "auto" else selectedLocation.value?.id ?: "-",
            lastError = lastError.value,
            networkLost = networkLost.value,
            deviceIdShort = deviceIdShort,
            clientIdShort = clientIdShort,
        )
    }
    val deviceId: String get() = appState.deviceId
    val clientId: String get() = appState.clientId
    /**
     * Example: "a1b2c3d4e5" becomes "A1B2C3D4…". An id of eight characters or fewer is only
     * uppercased.
     */
    val deviceIdShort: String
        get() = if (deviceId.length <= 8) deviceId.uppercase() else deviceId.take(8).uppercase() + "…"
    /**
     * Hyphens are removed before cutting. Example: "12ab-34cd-56ef" becomes "12ab34cd56ef" (12
     * characters), which is shown as "12AB34CD…".
     */
    val clientIdShort: String
        get() =
            clientId.replace("-", "").let { hex ->
                if (hex.length <= 8) {
                    hex.uppercase()
                } else {
                    hex.take(8).uppercase() + "…"
                }
            }

    fun selectTab(tab: AppTab) = appState.selectTab(tab)
    fun completeOnboarding() = appState.completeOnboarding()
    fun acknowledgePrivacyNotice() = appState.acknowledgePrivacyNotice()
    fun deviceCounterText(user: UserProfile): String = appState.deviceCounterText(user)
    suspend fun refreshNativeDevices(): Boolean = appState.refreshNativeDevices()
    suspend fun unbindNativeDevice(device: NativeDevice) { appState.unbindNativeDevice(device) }
    /**
     * Reads and writes the process-wide AppAnalytics switch, not state held by this view model.
     */
    var analyticsEnabled: Boolean
        get() = AppAnalytics.isEnabled()
        set(value) { AppAnalytics.setEnabled(value) }

    fun attachVpnPermission(gate: VpnPermissionGate) = appState.attachVpnPermission(gate)
    fun toggleVpn() = appState.toggleVpn()
    fun connect() = appState.connect()
    fun disconnect() = appState.disconnect()

    /**
     * Синхронизирует UI с фактическим состоянием туннеля.
     */
    fun reconcileTunnelState() = appState.reconcileExternalTunnelState()

    /**
     * appState handles the resume first. The update check that follows is throttled, so frequent
     * resumes do not refetch.
     */
    fun onForeground() {
        appState.onForeground()
        // After resume, recheck the update (throttled)
        checkAppUpdate()
    }

    // A found update is offered unless the user snoozed it; not checked in screenshot mode.
    private val _appUpdate = MutableStateFlow<AppUpdate?>(null)
    val appUpdate: StateFlow<AppUpdate?> = _appUpdate.asStateFlow()
    /**
     * Zero means no check is being counted, which lets the next checkAppUpdate run at once.
     */
    private var appUpdateCheckedAtMs: Long = 0L
    /**
     * Saves the version code and time of the dismissed release so that AppUpdateCheck.shouldOffer
     * can hold it back later. Does nothing when no update is being offered.
     */
    fun dismissAppUpdate() {
        val u = _appUpdate.value ?: return
        uiPreferences.edit()
            .putInt("update_snoozed_code", u.versionCode)
            .putLong("update_snoozed_at", System.currentTimeMillis())
            .apply()
        _appUpdate.value = null
    }
    private fun checkAppUpdate() {
        if (harness != null) return
        // Example of the throttle: after a check at time t, a call at t + 30 min gives a
        // difference of 1_800_000 and returns, while t + 61 min goes ahead. A negative difference
        // from a clock set back is outside the range, so it does not block the check.
        val now = System.currentTimeMillis()
        // at most one check per hour; a failed check resets the timer
        if (appUpdateCheckedAtMs != 0L && now - appUpdateCheckedAtMs in 0L until 3_600_000L) return
        // The timestamp is set before the fetch is launched, so calls that arrive while the fetch
        // is running are already throttled.
        appUpdateCheckedAtMs = now
        viewModelScope.launch {
            val release = AppUpdateCheck.fetch(
                currentCode = BuildConfig.VERSION_CODE,
                currentVersion = "1.2.3",
                packageName = "ru.dratalia.vpn",
            )
            // A null release clears the timestamp, so the next foreground retries right away
            // instead of waiting an hour.
            if (release == null) {
                appUpdateCheckedAtMs = 0L
                return@launch
            }
            // When nothing has been dismissed, the snooze code and time default to 0.
            if (AppUpdateCheck.shouldOffer(
                    release,
                    uiPreferences.getInt("update_snoozed_code", 0),
                    uiPreferences.getLong("update_snoozed_at", 0L),
                    System.currentTimeMillis(),
                )
            ) {
                _appUpdate.value = release
            }
        }
    }

    /** Плашка always-on показана, пока соединение не стало Connected. */
    private val _alwaysOnNotice = MutableStateFlow(false)
    /**
     * Set in connectFromAlwaysOn and cleared by its watcher once the connection reaches Connected;
     * Error or Disconnected leave it unchanged.
     */
    val alwaysOnNotice: StateFlow<Boolean> = _alwaysOnNotice.asStateFlow()

    /**
     * Подключение из тайла быстрых настроек: ждём выхода из заставки (не дольше 20 с),
     * затем поднимаем VPN, если туннель ещё не запущен и подключение не идёт.
     */
    fun connectFromQuickSettingsTile() {
        // Waits for the app to leave SPLASH, then reconciles the tunnel state so the check below
        // sees the real tunnel status before it decides to connect.
        viewModelScope.launch {
            val ready = withTimeoutOrNull(20_000) {
                appState.phase.first { it != AppPhase.SPLASH }
            }
            // The first non-SPLASH phase is never null, so null here can only mean the 20-second
            // timeout ran out; the user gets a toast and no connect is attempted.
            if (ready == null) {
                appState.showToast("Сервер недоступен")
                return@launch
            }
            appState.reconcileExternalTunnelState()
            // Skipping when the tunnel is already up or a connection is under way keeps a second
            // tap, or an always-on start, from starting a second connect.
            if (DrataLiaVpnService.isTunnelRunning() ||
                appState.connectionState.value is VPNConnectionState.Connecting
            ) {
                return@launch
            }
            appState.connect()
        }
    }


    /**
     * Запуск из always-on: показывает плашку до состояния Connected и подключается как из тайла.
     */
    fun connectFromAlwaysOn() {
        // The notice is set synchronously, before any coroutine runs, so the UI shows it even
        // while the app is still on the splash screen.
        _alwaysOnNotice.value = true
        // The watcher runs separately from the connect attempt and waits for any Connected state,
        // whatever set it.
        viewModelScope.launch {
            appState.connectionState.first { it is VPNConnectionState.Connected }
            _alwaysOnNotice.value = false
        }
        // The connect itself follows the same steps as the tile, including the splash wait and the
        // checks for an already running or connecting tunnel.
        connectFromQuickSettingsTile()
    }

    fun selectLocation(location: VPNLocation) = appState.selectLocation(location)
    fun selectAutoRegion() = appState.selectAutoRegion()
    /**
     * These wrappers launch in viewModelScope and return at once; the suspend versions further
     * down let the caller await the result.
     */
    fun refreshLocations() { viewModelScope.launch { appState.refreshLocations() } }
    fun refreshSubscription() { viewModelScope.launch { appState.refreshSubscription() } }
    /** Останавливает проверку серверов. */
    fun stopServerCheck() = appState.stopServerCheck()
    fun pingServers() { viewModelScope.launch { appState.pingServers() } }

    /**
     * Обновляет подписку, затем пингует серверы, если есть активный непроверенный сервер,
     * не помеченный как недоступный, а подписка активна и ядро доступно.
     */
    suspend fun refreshAndPingUncheckedServers() {
        appState.refreshSubscription()
        // A location qualifies when it is active, has no ping yet and is not marked down. Its
        // status is compared in lowercase, and a null status counts as reachable because null !=
        // false. Example: "DOWN" is excluded, "online" qualifies and null qualifies.
        if (locations.value.any { it.isActive && it.pingMs == null && it.healthStatus?.lowercase()?.let { s -> s !in listOf("down", "offline", "unreachable") } != false }) {
            // Checked after the refresh above, so the subscription and core state used here are
            // the refreshed ones.
            if (hasActiveDrataLiaSubscription && isRealCoreAvailable) {
                appState.pingServers()
            }
        }
    }
    fun setRoutingMode(mode: RoutingMode) = appState.setRoutingMode(mode)
    fun setStealthMode(mode: StealthMode) = appState.setStealthMode(mode)
    fun setAppearance(mode: AppearanceMode) = appState.setAppearance(mode)
    /**
     * The flow updates at once, so the UI switches right away; apply() saves the choice in the
     * background. On the next start, a harness language still takes priority over the saved one.
     */
    fun setLanguage(language: AppLanguage) {
        _language.value = language
        uiPreferences.edit().putString("app_language", language.code).apply()
    }
    fun setPresetEnabled(id: String, enabled: Boolean) = appState.setPresetEnabled(id, enabled)
    fun addCustomSite(raw: String) = appState.addCustomSite(raw)
    fun removeCustomSite(host: String) = appState.removeCustomSite(host)
    suspend fun requestEmailCode(email: String) = appState.requestEmailCode(email)
    suspend fun confirmEmailCode(email: String, code: String) = appState.confirmEmailCode(email, code)
    suspend fun loginWithToken(token: String) { appState.loginWithToken(token) }
    /**
     * The current UI language code is sent along with the device login request.
     */
    suspend fun startDeviceLogin(): String? = appState.startDeviceLogin(_language.value.code)
    fun cancelDeviceLogin() = appState.cancelDeviceLogin()
    /**
     * autoRenew defaults to true when the caller leaves it out.
     */
    suspend fun startCheckout(planId: String, method: PayMethod, autoRenew: Boolean = true): CheckoutResult =
        appState.startCheckout(planId, method, autoRenew)

    suspend fun finalizePayment(paymentId: String) = appState.finalizePayment(paymentId)
    suspend fun refreshPlans() = appState.refreshPlans()
    suspend fun loadCatalog() = appState.loadCatalog()
    suspend fun refreshPaymentPolicy() = appState.refreshPaymentPolicy()
    val autoRenewOn = appState.autoRenewOn
    val autoRenewMessage = appState.autoRenewMessage
    val autoRenewBusy = appState.autoRenewBusy
    suspend fun refreshAutoRenewStatus() { appState.refreshAutoRenewStatus() }
    suspend fun cancelAutoRenew() = appState.cancelAutoRenew()
    fun handlePaymentDeepLink(url: String) = appState.handlePaymentDeepLink(url)
    suspend fun loadSupportChat() { appState.loadSupportChat() }
    suspend fun sendSupportMessage(text: String) { appState.sendSupportMessage(text) }
    fun clearSupportChat() = appState.clearSupportChat()
    fun logout() = appState.logout()
    /**
     * Takes the registry slot id of the device, not a NativeDevice, unlike unbindNativeDevice
     * above.
     */
    suspend fun revokeDeviceAsync(registrySlotId: String) { appState.revokeDevice(registrySlotId) }
    suspend fun refreshDevices() { appState.refreshDevices() }
    fun dismissHomeBanner() = appState.dismissHomeBanner()
    suspend fun claimTvPairingSession(rawPayload: String) = appState.claimTvPairingSession(rawPayload)

    fun copyToClipboard(text: String) {}
    fun showToast(message: String) = appState.showToast(message)
    fun dismissNoSubscriptionAlert() = appState.dismissNoSubscriptionAlert()
}
