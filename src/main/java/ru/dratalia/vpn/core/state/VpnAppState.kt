/*
 * Holds the app's screen state as StateFlows and drives it through startup, sign-in, server
 * loading, connecting, server checks, devices, payments and support chat. Actions write private
 * MutableStateFlows and screens read the read-only views. authRevision rises on every sign-in or
 * logout, so each async flow compares it after suspending and drops stale results. authWriteMutex
 * serialises token writes and accountRecoveryMutex serialises profile restore and token refresh.
 * Launched work runs in one supervisor scope on the main dispatcher, and each long task keeps its
 * Job so later actions can cancel it. Many paths branch on api.usesNativeDelivery, where servers
 * come from a subscription feed rather than the location API.
 */
package ru.dratalia.vpn.core.state

import android.content.Context
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import ru.dratalia.vpn.core.analytics.AnalyticsEvent
import ru.dratalia.vpn.core.analytics.AppAnalytics
import ru.dratalia.vpn.core.api.ApiClient
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.api.ClientMeta
import ru.dratalia.vpn.core.api.NativeDevicesException
import ru.dratalia.vpn.core.api.NativeDevicesPolicy
import ru.dratalia.vpn.core.api.NativeSubscription
import ru.dratalia.vpn.core.api.RealApiClient
import ru.dratalia.vpn.core.mock.MockApiClient
import ru.dratalia.vpn.core.model.AppConfig
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.AppTab
import ru.dratalia.vpn.core.model.AppearanceMode
import ru.dratalia.vpn.core.model.AuthTokens
import ru.dratalia.vpn.core.model.CheckoutResult
import ru.dratalia.vpn.core.model.DefaultPaymentPlans
import ru.dratalia.vpn.core.model.DeviceLoginPollResult
import ru.dratalia.vpn.core.model.ExternalCatalog
import ru.dratalia.vpn.core.model.NativeDevice
import ru.dratalia.vpn.core.model.NativeDeviceList
import ru.dratalia.vpn.core.model.PayMethod
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.PaymentPolicy
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.model.RoutingMode
import ru.dratalia.vpn.core.model.SitePresetCatalog
import ru.dratalia.vpn.core.model.StealthMode
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.SupportMessage
import ru.dratalia.vpn.core.model.TvPairingCreateResult
import ru.dratalia.vpn.core.model.TvPairingPollResult
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConfig
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.model.VPNSessionConfig
import ru.dratalia.vpn.core.net.ServiceNetwork
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.support.SupportChatEngine
import ru.dratalia.vpn.core.tunnel.AlwaysGrantedVpnPermissionGate
import ru.dratalia.vpn.core.tunnel.AndroidVpnTunnelController
import ru.dratalia.vpn.core.tunnel.DrataLiaVpnService
import ru.dratalia.vpn.core.tunnel.MockTunnelController
import ru.dratalia.vpn.core.tunnel.SingBoxEngine
import ru.dratalia.vpn.core.tunnel.TunnelController
import ru.dratalia.vpn.core.tunnel.VpnPermissionGate
import ru.dratalia.vpn.core.util.ConnectFailureMessage
import ru.dratalia.vpn.core.util.EmailAuthErrorMessage
import ru.dratalia.vpn.core.util.NetworkAvailability
import ru.dratalia.vpn.core.util.RegionRisk
import ru.dratalia.vpn.core.util.RegionRiskDetector
import ru.dratalia.vpn.core.util.ServerCheckPolicy
import ru.dratalia.vpn.core.util.ServerPing
import ru.dratalia.vpn.core.util.SingBoxConfigSanitizer
import ru.dratalia.vpn.core.util.SingBoxFeedLocations
import ru.dratalia.vpn.core.util.SingBoxRouting
import ru.dratalia.vpn.core.util.SubscriptionAccessPolicy
import ru.dratalia.vpn.core.util.SubscriptionTokenParser
import ru.dratalia.vpn.core.util.TrustedRoutingPolicy
import ru.dratalia.vpn.core.util.TvPairingParser

/**
 * Construction starts work at once: the init block restores saved identity and settings, then runs
 * bootstrap, so every flow shows its default until that completes. A non-null harness marks the
 * privacy notice as acknowledged and lets applyScreenshotHarness set phase, tab and connection
 * counters after bootstrap.
 */
class VpnAppState(
    private val context: Context,
    internal val storage: IdentityStorage,
    useMockRemoteCatalog: Boolean,
    private val harness: ScreenshotHarness?,
) {
    // The privacy notice must be acknowledged once before the app is used.
    private val requiresPrivacyNotice = true
    /**
     * The real client receives a lambda rather than a token, so each time it invokes it the token
     * comes from storage, including tokens saved after a refresh or a new sign-in.
     */
    private val realApi = RealApiClient({ storage.getAccessToken() })
    private val mockApi = MockApiClient(harness)
    /**
     * A getter, not a stored value, so flipping useMockApi redirects every later call; a coroutine
     * that copied api into a local, as startDeviceLogin does, keeps the client it copied.
     */
    internal val api: ApiClient
        get() = if (useMockApi) mockApi else realApi

    var useMockApi: Boolean = useMockRemoteCatalog
        set(value) {
            field = value
            scope.launch { bootstrap() }
        }
    /**
     * Starts as a gate that always grants; attachVpnPermission replaces it with the one supplied
     * by the UI.
     */
    private var vpnPermissionGate: VpnPermissionGate = AlwaysGrantedVpnPermissionGate
    /**
     * Stays the mock controller until attachVpnPermission runs outside mock mode, so a connect
     * attempted earlier goes through the mock tunnel.
     */
    internal var tunnel: TunnelController = MockTunnelController()
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings or the scope.
     * Main.immediate means a launch from the main thread runs at once up to its first suspension,
     * and StateFlow writes from launched work happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Held by restoreAccountProfile and refreshAccessAfterUnauthorized, so only one profile
     * restore or token refresh runs at a time.
     */
    private val accountRecoveryMutex = Mutex()
    /**
     * Held by saveAuth and by logout's token clearing, so a token write and a clear never
     * interleave.
     */
    private val authWriteMutex = Mutex()

    private var accountRecoveryJob: Job? = null
    // Bumped on every account change; async results from an older revision are dropped.
    internal var authRevision = 0L
    /**
     * Set at the end of the first bootstrap; onForeground only starts its account recovery after
     * this, so it does not race with startup.
     */
    private var bootstrapFinished = false
    /**
     * Cache of the feed body for the non-native path, keyed by URL and valid for five minutes from
     * cachedHappFeedAtMs; clearAccountBoundState resets all three fields.
     */
    private var cachedHappFeedAtMs = 0L
    private var cachedHappFeedBody: String? = null
    private var cachedHappFeedUrl: String? = null
    private var connectJob: Job? = null
    /**
     * Incremented by cancelDeviceLogin; startDeviceLogin compares it after its request so a
     * superseded attempt does not install its session.
     */
    private var deviceLoginGeneration = 0L
    /**
     * Secret paired with the current device-login session id; pollDeviceLoginOnce sends it and
     * checks that it is unchanged after the request.
     */
    private var deviceLoginPollSecret: String? = null
    /**
     * Native expiry from the VPN config, written by syncDeviceRegistry and syncTvDeviceRegistry
     * and reset to null when that load fails or the account changes; one input to the subscription
     * checks.
     */
    private var nativeAccessExpiresAt: String? = null
    /**
     * Plan chosen in startCheckout, kept only so finalizePayment can log a purchase event for it;
     * cleared after a succeeded payment.
     */
    private var pendingPurchasePlan: PaymentPlan? = null
    private var restartJob: Job? = null
    private var serverCheckJob: Job? = null
    /**
     * Compared with ServerCheckPolicy.RESUME_WINDOW_MS in pingServers; at its default 0 the
     * elapsed time is the whole epoch offset, so no run counts as a recent stop and nothing is
     * skipped.
     */
    internal var stoppedCheckAtMs = 0L
    private var switchJob: Job? = null
    private var trafficJob: Job? = null
    private var deviceLoginPollJob: Job? = null

    /**
     * Starts at SPLASH; bootstrap, or the splash cap while the phase is still SPLASH, moves it on.
     */
    internal val _phase = MutableStateFlow(AppPhase.SPLASH)
    val phase: StateFlow<AppPhase> = _phase.asStateFlow()

    private val _selectedTab = MutableStateFlow(AppTab.HOME)
    val selectedTab: StateFlow<AppTab> = _selectedTab.asStateFlow()

    internal val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)
    val connectionState: StateFlow<VPNConnectionState> = _connectionState.asStateFlow()

    /**
     * True only while the traffic timer runs in real mode and the underlying network is gone; the
     * timer's finally block sets it back to false whenever the loop ends.
     */
    private val _networkLost = MutableStateFlow(false)
    val networkLost: StateFlow<Boolean> = _networkLost.asStateFlow()

    internal val _user = MutableStateFlow<UserProfile?>(null)
    val user: StateFlow<UserProfile?> = _user.asStateFlow()

    private val _accountRestoring = MutableStateFlow(false)
    val accountRestoring: StateFlow<Boolean> = _accountRestoring.asStateFlow()

    private val _appConfig = MutableStateFlow<AppConfig?>(null)
    val appConfig: StateFlow<AppConfig?> = _appConfig.asStateFlow()

    private val _homeBanner = MutableStateFlow<PromoBanner?>(null)
    val homeBanner: StateFlow<PromoBanner?> = _homeBanner.asStateFlow()

    internal val _locations = MutableStateFlow<List<VPNLocation>>(emptyList())
    val locations: StateFlow<List<VPNLocation>> = _locations.asStateFlow()

    internal val _selectedLocation = MutableStateFlow<VPNLocation?>(null)
    val selectedLocation: StateFlow<VPNLocation?> = _selectedLocation.asStateFlow()

    /**
     * Defaults to true until the init block loads the saved flag; connect re-picks the best
     * location on every attempt while it is true.
     */
    internal val _usesAutoRegion = MutableStateFlow(true)
    val usesAutoRegion: StateFlow<Boolean> = _usesAutoRegion.asStateFlow()

    private val _plans = MutableStateFlow<List<PaymentPlan>>(emptyList())
    val plans: StateFlow<List<PaymentPlan>> = _plans.asStateFlow()

    private val _paymentPolicy = MutableStateFlow<PaymentPolicy?>(null)
    val paymentPolicy: StateFlow<PaymentPolicy?> = _paymentPolicy.asStateFlow()

    private val _devices = MutableStateFlow<List<SubscriptionDevice>>(emptyList())
    val devices: StateFlow<List<SubscriptionDevice>> = _devices.asStateFlow()

    private val _routingMode = MutableStateFlow(RoutingMode.SMART)
    val routingMode: StateFlow<RoutingMode> = _routingMode.asStateFlow()

    private val _stealthMode = MutableStateFlow(StealthMode.AUTO)
    val stealthMode: StateFlow<StealthMode> = _stealthMode.asStateFlow()

    private val _lastStealthSummary = MutableStateFlow<String?>(null)
    val lastStealthSummary: StateFlow<String?> = _lastStealthSummary.asStateFlow()

    private val _appearance = MutableStateFlow(AppearanceMode.DARK)
    val appearance: StateFlow<AppearanceMode> = _appearance.asStateFlow()

    /**
     * Seeded from the catalog defaults; the init block replaces the whole map once storage holds a
     * saved preset set.
     */
    private val _sitePresetEnabled = MutableStateFlow<Map<String, Boolean>>(SitePresetCatalog.defaultEnabled.toMutableMap())
    val sitePresetEnabled: StateFlow<Map<String, Boolean>> = _sitePresetEnabled.asStateFlow()

    // Custom domains the user has added beyond the fixed preset list.
    private val _customSites = MutableStateFlow<List<String>>(emptyList())
    val customSites: StateFlow<List<String>> = _customSites.asStateFlow()

    /**
     * Seconds, uploaded bytes and downloaded bytes are copied from the VPN service by the traffic
     * timer once a second and reset to zero on disconnect, restart and reconciliation.
     */
    private val _connectedSeconds = MutableStateFlow(0)
    val connectedSeconds: StateFlow<Int> = _connectedSeconds.asStateFlow()

    private val _uploadBytes = MutableStateFlow(0L)
    val uploadBytes: StateFlow<Long> = _uploadBytes.asStateFlow()

    private val _downloadBytes = MutableStateFlow(0L)
    val downloadBytes: StateFlow<Long> = _downloadBytes.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    /**
     * Auto-renew flag and message mirror the last successful status call; failures leave them as
     * they were.
     */
    private val _autoRenewOn = MutableStateFlow(false)
    val autoRenewOn: StateFlow<Boolean> = _autoRenewOn.asStateFlow()

    private val _autoRenewMessage = MutableStateFlow<String?>(null)
    val autoRenewMessage: StateFlow<String?> = _autoRenewMessage.asStateFlow()

    /**
     * Guards cancelAutoRenew against a second request while one is in flight.
     */
    private val _autoRenewBusy = MutableStateFlow(false)
    val autoRenewBusy: StateFlow<Boolean> = _autoRenewBusy.asStateFlow()

    // True while the restore+refresh pipeline is in flight.
    private val _isRefreshingSubscription = MutableStateFlow(false)
    val isRefreshingSubscription: StateFlow<Boolean> = _isRefreshingSubscription.asStateFlow()

    private val _isPingingServers = MutableStateFlow(false)
    val isPingingServers: StateFlow<Boolean> = _isPingingServers.asStateFlow()

    /**
     * (done, total) while pingServers runs, counting skipped servers as done; null otherwise.
     */
    private val _serverCheckProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    val serverCheckProgress: StateFlow<Pair<Int, Int>?> = _serverCheckProgress.asStateFlow()

    /**
     * Remaining seconds estimated after each probed server; null before the first finishes and
     * after the run.
     */
    private val _serverCheckEtaSec = MutableStateFlow<Int?>(null)
    val serverCheckEtaSec: StateFlow<Int?> = _serverCheckEtaSec.asStateFlow()

    /**
     * (working, unavailable) counts from the last finished check; cleared when a new check starts
     * or the account changes.
     */
    private val _serverCheckSummary = MutableStateFlow<Pair<Int, Int>?>(null)
    val serverCheckSummary: StateFlow<Pair<Int, Int>?> = _serverCheckSummary.asStateFlow()

    internal val _serverCheckStopped = MutableStateFlow<Triple<Int, Int, Int>?>(null)
    val serverCheckStopped: StateFlow<Triple<Int, Int, Int>?> = _serverCheckStopped.asStateFlow()

    /** Серверы, проверку которых остановили, — кандидаты на пропуск. */
    internal var stoppedCheckIds: Set<String> = emptySet()

    // Last non-empty location list, kept after the list is cleared on an error.
    private var locationsBeforeWipe: List<VPNLocation> = emptyList()

    private val _showNoSubscriptionAlert = MutableStateFlow(false)
    val showNoSubscriptionAlert: StateFlow<Boolean> = _showNoSubscriptionAlert.asStateFlow()

    /**
     * True from a started device-login session until it signs in, expires, times out or is
     * cancelled; the polling loop stops as soon as it turns false.
     */
    private val _deviceLoginWaiting = MutableStateFlow(false)
    val deviceLoginWaiting: StateFlow<Boolean> = _deviceLoginWaiting.asStateFlow()

    private val _deviceLoginSessionId = MutableStateFlow<String?>(null)
    val deviceLoginSessionId: StateFlow<String?> = _deviceLoginSessionId.asStateFlow()

    private val _supportMessages = MutableStateFlow<List<SupportMessage>>(emptyList())
    val supportMessages: StateFlow<List<SupportMessage>> = _supportMessages.asStateFlow()

    private val _supportSending = MutableStateFlow(false)
    val supportSending: StateFlow<Boolean> = _supportSending.asStateFlow()

    private val _supportError = MutableStateFlow<String?>(null)
    val supportError: StateFlow<String?> = _supportError.asStateFlow()

    private val _trafficAvailable = MutableStateFlow(false)
    val trafficAvailable: StateFlow<Boolean> = _trafficAvailable.asStateFlow()

    /**
     * Set by bootstrap from the stored notice version, by acknowledgePrivacyNotice, and always by
     * the screenshot harness.
     */
    private val _privacyAcknowledged = MutableStateFlow(false)
    val privacyAcknowledged: StateFlow<Boolean> = _privacyAcknowledged.asStateFlow()

    /** Native clients installed (feed). */
    private val _nativeDevicesMode = MutableStateFlow(false)
    val nativeDevicesMode: StateFlow<Boolean> = _nativeDevicesMode.asStateFlow()

    /**
     * Null when no feed URL exists or the server does not offer the list; failed refreshes keep
     * the last list and report through nativeDevicesError.
     */
    private val _nativeDevices = MutableStateFlow<NativeDeviceList?>(null)
    val nativeDevices: StateFlow<NativeDeviceList?> = _nativeDevices.asStateFlow()

    private val _nativeDevicesError = MutableStateFlow<String?>(null)
    val nativeDevicesError: StateFlow<String?> = _nativeDevicesError.asStateFlow()

    @Volatile
    private var nativeDevicesPausedUntilMs: Long = 0L
    val nativeDevicesPaused: Boolean
        get() = nativeDevicesPausedUntilMs > System.currentTimeMillis()

    // --- Приватное состояние сессии ---

    var deviceId: String = ""
        /**
         * deviceId and clientId stay blank until the init coroutine fills them from storage;
         * loginWithToken and startDeviceLogin fall back to storage.ensureDeviceId() when deviceId
         * is still blank.
         */
        private set
    var clientId: String = ""
        private set

    /**
     * The launched block runs on the main dispatcher; settings are restored before bootstrap so
     * the first screen uses the saved routing, stealth and appearance.
     */
    init {
        // Initialised before anything below can reach the network.
        ServiceNetwork.init(context)
        // Restores saved identity and settings, then runs bootstrap while the splash cap is active.
        scope.launch {
            deviceId = storage.ensureDeviceId()
            clientId = storage.getClientId()
            storage.getRoutingMode()?.let { saved ->
                RoutingMode.entries.firstOrNull {
                    // A saved value matches either the enum name in any case or the apiPlan value
                    // exactly; setRoutingMode stores the lowercased name, so "sites" maps back to
                    // SITES. An unknown value leaves the SMART default.
                    it.name.equals(saved, ignoreCase = true) || it.apiPlan == saved
                }?.let { _routingMode.value = it }
            }
            storage.getStealthMode()?.let { saved ->
                StealthMode.entries.firstOrNull {
                    // Same matching as routing, except the apiValue also compares ignoring case;
                    // no match keeps AUTO.
                    it.name.equals(saved, ignoreCase = true) || it.apiValue.equals(saved, ignoreCase = true)
                }?.let { _stealthMode.value = it }
            }
            val savedAppearance = storage.getAppearance()
            // setAppearance stores apiValue, but an enum name is accepted too; a null saved value
            // matches nothing and DARK stays.
            AppearanceMode.entries.firstOrNull {
                it.apiValue.equals(savedAppearance, ignoreCase = true) ||
                    it.name.equals(savedAppearance, ignoreCase = true)
            }?.let { _appearance.value = it }
            _usesAutoRegion.value = storage.usesAutoRegion()
            storage.getEnabledSitePresets()?.let { enabled ->
                _sitePresetEnabled.value = SitePresetCatalog.all
                    .associate { it.id to enabled.contains(it.id) }
                    .toMutableMap()
            }
            _customSites.value = storage.getCustomSites().toList()
            // A tunnel still running in the VPN service is shown as Connected and the traffic
            // timer resumes, so the screen matches the service rather than the Disconnected
            // default.
            if (!useMockApi && DrataLiaVpnService.isTunnelRunning()) {
                _connectionState.value = VPNConnectionState.Connected
                startTrafficTimer()
            }
            if (!useMockApi) {
                // Updates the quick settings tile to the current tunnel state; skipped in mock
                // mode.
                DrataLiaVpnService.refreshQuickSettingsTile(context)
            }
            // Launched as a child of this coroutine so it counts down while bootstrap runs. It
            // moves on only if the phase is still SPLASH, so a phase that bootstrap already set is
            // not overwritten.
            val splashCap = launch { runSplashCap() }
            bootstrap()
            // bootstrap has returned, so the cap is no longer needed; cancelling it keeps it from
            // touching the phase later.
            splashCap.cancel()
        }
    }

    // --- Computed ---

    val enabledSiteCount: Int
        get() = _sitePresetEnabled.value.count { it.value } + _customSites.value.size

    val enabledProxyDomains: List<String>
        get() {
            val toggles = _sitePresetEnabled.value
            val domains = buildList {
                for (preset in SitePresetCatalog.all) {
                    if (toggles[preset.id] == true) addAll(preset.domains)
                }
                addAll(_customSites.value)
                add("gstatic.com")
            }
            return SingBoxRouting.normalizeSuffixes(domains)
        }

    val hasActiveDrataLiaSubscription: Boolean
        get() {
            val u = _user.value ?: return false
            val apiActive = SubscriptionAccessPolicy.isEffectivelyActive(
                u.hasActiveSubscription,
                u.subscriptionExpiresAt?.let { parseSubscriptionDate(it) },
                SubscriptionAccessPolicy.nativeExpiry(nativeAccessExpiresAt),
                _locations.value.isNotEmpty(),
            )
            return apiActive
        }

    val subscriptionExpiryForDisplay: String?
        get() {
            val u = _user.value ?: return null
            val apiExpiry = u.subscriptionExpiresAt
            val apiActive = SubscriptionAccessPolicy.isActive(
                u.hasActiveSubscription,
                apiExpiry?.let { parseSubscriptionDate(it) },
            )
            if (!apiActive && nativeAccessExpiresAt != null) {
                return nativeAccessExpiresAt
            }
            return apiExpiry
        }

    /** Подтверждает доступ через нативную выдачу, если API не сообщает об активной подписке. */
    internal suspend fun confirmNativeAccess(): Boolean {
        if (hasActiveDrataLiaSubscription) return true
        // Only native delivery with a signed-in user goes on to the registry sync; every other
        // case answers from the current status or false.
        if (!api.usesNativeDelivery) return false
        if (_user.value == null) return false
        val registered = syncDeviceRegistry()
        // Locations are one input to hasActiveDrataLiaSubscription, so they are refreshed before the
        // status is checked again.
        if (registered && _locations.value.isEmpty()) {
            refreshLocations()
        }
        return registered && hasActiveDrataLiaSubscription
    }

    /** Нет активной подписки — показываем промо покупки. */
    val shouldShowPurchasePromo: Boolean
        get() = !hasActiveDrataLiaSubscription

    /**
     * Patterns are tried in order in UTC and the first that parses wins; DateFormat.parse reads
     * from the start of the string, so text after a matching prefix does not prevent a match. If
     * none parse, ISO-8601 with an offset is tried, then the first 19 characters as a local time
     * taken as UTC; null when every attempt fails.
     */
    private fun parseSubscriptionDate(raw: String): Date? {
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
        )
        for (pattern in patterns) {
            try {
                val fmt = SimpleDateFormat(pattern, Locale.US)
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                raw.take(pattern.replace("'T'", "T").length.coerceAtMost(raw.length))
                return fmt.parse(raw)
            } catch (_: Exception) {}
        }
        return try {
            Date.from(OffsetDateTime.parse(raw).toInstant())
        } catch (_: Exception) {
            try {
                Date.from(LocalDateTime.parse(raw.take(19)).atZone(ZoneOffset.UTC).toInstant())
            } catch (_: Exception) { null }
        }
    }

    val routingModeSummary: String
        get() = when (_routingMode.value) {
            RoutingMode.SMART -> RoutingMode.SMART.title
            RoutingMode.FULL -> RoutingMode.FULL.title
            RoutingMode.SITES -> {
                val n = enabledSiteCount
                if (n == 0) RoutingMode.SITES.title else "${RoutingMode.SITES.title} · $n"
            }
        }

    val stealthModeSummary: String
        get() {
            if (api.usesNativeDelivery) {
                return "Защита по профилю сервера"
            }
            val sel = _stealthMode.value
            val resolved = RegionRiskDetector.resolvedStealth(sel)
            return if (sel == StealthMode.AUTO) {
                "${StealthMode.AUTO.title} · ${resolved.title} · ${RegionRiskDetector.summaryLine}"
            } else sel.title
        }

    fun selectTab(tab: AppTab) { _selectedTab.value = tab }

    /**
     * Must run before a real connection: only here does the Android tunnel controller get created,
     * bound to the given gate. In mock mode the gate is stored but the mock tunnel stays.
     */
    fun attachVpnPermission(gate: VpnPermissionGate) {
        vpnPermissionGate = gate
        if (!useMockApi) {
            tunnel = AndroidVpnTunnelController(context, gate)
        }
    }

    fun completeOnboarding() {
        // Onboarding is persisted before the phase flips, both inside the same launched coroutine.
        scope.launch {
            storage.setOnboardingDone(true)
            _phase.value = AppPhase.MAIN
        }
    }

    /**
     * Steps run in order: privacy flag, account restore, app config, home banner, plans, then the
     * phase. Config and banner failures become null. A restored account also loads policy, device
     * registry, locations and auto-renew before MAIN. The screenshot harness runs last so its
     * choices win. The useMockApi setter calls this again.
     */
    suspend fun bootstrap() {
        // Acknowledged when no notice is required, under the screenshot harness, or when the
        // stored version is at least 1, the value acknowledgePrivacyNotice writes.
        _privacyAcknowledged.value = !requiresPrivacyNotice ||
            harness != null ||
            storage.privacyNoticeVersion() >= 1

        // The restoring flag is raised only when a token exists to restore, and the finally block
        // lowers it even when the restore throws or is cancelled.
        val hadTokens = storage.getAccessToken() != null || storage.getRefreshToken() != null
        _accountRestoring.value = hadTokens
        val restored = try {
            restoreAccountProfile()
        } finally {
            _accountRestoring.value = false
        }

        _appConfig.value = runCatching { api.appConfig() }.getOrNull()
        _homeBanner.value = runCatching { api.banners("home").firstOrNull() }.getOrNull()
        refreshPlans()

        if (!restored) {
            // A failed restore still lands in MAIN when an access token is stored or onboarding
            // was completed before; only a fresh install without tokens gets ONBOARDING.
            _phase.value = when {
                storage.getAccessToken() != null -> AppPhase.MAIN
                storage.isOnboardingDone() -> AppPhase.MAIN
                else -> AppPhase.ONBOARDING
            }
        } else {
            refreshPaymentPolicy()
            syncDeviceRegistry()
            refreshLocations()
            refreshAutoRenewStatus()
            // The promo banner is hidden once the restored account has an active subscription.
            if (hasActiveDrataLiaSubscription) {
                _homeBanner.value = null
            }
            _phase.value = AppPhase.MAIN
        }

        applyScreenshotHarness()
        bootstrapFinished = true
    }

    /**
     * The flag flips at once for the UI while the stored version is written in the background.
     */
    fun acknowledgePrivacyNotice() {
        _privacyAcknowledged.value = true
        scope.launch {
            storage.setPrivacyNoticeVersion(1)
        }
    }

    /**
     * No-op without a harness. debugOnboarding forces ONBOARDING and stops there. Otherwise it
     * forces MAIN, loads profile, policy, devices and locations if no user is loaded yet, picks
     * the tab from the harness string ("mode", "settings", "support", anything else HOME), and
     * with connected set shows fixed counters without starting a tunnel.
     */
    private suspend fun applyScreenshotHarness() {
        val h = harness ?: return
        _privacyAcknowledged.value = true
        if (h.debugOnboarding) {
            _phase.value = AppPhase.ONBOARDING
            return
        }
        _phase.value = AppPhase.MAIN
        storage.setOnboardingDone(true)
        if (_user.value == null) {
            _user.value = runCatching { api.me() }.getOrNull()
            _paymentPolicy.value = runCatching { api.paymentPolicy() }.getOrNull()
            runCatching { syncDeviceRegistry() }
            if (_locations.value.isEmpty()) refreshLocations()
        }
        _selectedTab.value =
            when (h.tab ?: "home") {
                "mode" -> AppTab.MODE
                "settings" -> AppTab.SETTINGS
                "support" -> AppTab.SUPPORT
                else -> AppTab.HOME
            }
        if (h.connected) {
            _connectionState.value = VPNConnectionState.Connected
            _connectedSeconds.value = 3723
            _downloadBytes.value = 1288490189L
            _uploadBytes.value = 96468992L
            _trafficAvailable.value = true
        }
    }

    /**
     * Prefers the native device list's counter text; without it, builds "connected/limit" from the
     * profile, for example "2/5".
     */
    fun deviceCounterText(user: UserProfile): String =
        _nativeDevices.value?.counterText ?: "${user.deviceSlotsConnected}/${user.deviceSlotsLimit}"

    /**
     * Takes subscriptionUrl before singboxUrl and returns it only when
     * NativeSubscription.isFeedUrl accepts it; null also when the VPN config cannot be loaded.
     */
    private suspend fun nativeFeedUrl(): String? {
        val cfg = runCatching { nativeConfig() }.getOrNull() ?: return null
        val sub = cfg.subscriptionUrl ?: cfg.singboxUrl ?: return null
        return sub.takeIf { url -> NativeSubscription.isFeedUrl(url) }
    }

    /**
     * Refreshes the list of installed native clients from the subscription feed.
     * @return whether native device mode is active.
     */
    suspend fun refreshNativeDevices(): Boolean {
        // During a rate-limit pause no request is made while native mode is already on; when mode
        // is off the request still goes out.
        if (nativeDevicesPaused && _nativeDevicesMode.value) return true
        val subUrl = nativeFeedUrl()
        if (subUrl == null) {
            _nativeDevicesMode.value = false
            _nativeDevices.value = null
            return false
        }
        return try {
            // The mode flag is raised before the request, so a generic failure below leaves native
            // mode on and only sets the error text.
            _nativeDevicesMode.value = true
            _nativeDevices.value = api.nativeDevices(subUrl, storage.ensureDeviceId())
            _nativeDevicesError.value = null
            true
        } catch (e: NativeDevicesException.NotOffered) {
            _nativeDevicesMode.value = false
            _nativeDevices.value = null
            false
        } catch (e: NativeDevicesException.RateLimited) {
            // A rate limit starts the pause window and keeps the current mode, so the result
            // reports whatever mode was already shown.
            nativeDevicesPausedUntilMs = System.currentTimeMillis() + NativeDevicesPolicy.RATE_LIMIT_PAUSE_MS
            _nativeDevicesError.value = e.message
            _nativeDevicesMode.value
        } catch (e: Exception) {
            // A NativeDevicesException supplies its own message; any other exception gets the
            // default message of Unavailable.
            val msg = (e as? NativeDevicesException)?.message
                ?: NativeDevicesException.Unavailable().message
            _nativeDevicesError.value = msg
            _nativeDevicesMode.value
        }
    }

    suspend fun unbindNativeDevice(device: NativeDevice) {
        // During a pause the unbind is refused locally with the rate-limit message and no request
        // is sent.
        if (nativeDevicesPaused) {
            _nativeDevicesError.value = NativeDevicesException.RateLimited().message
            return
        }
        val url = nativeFeedUrl() ?: return
        try {
            // The server answers with the updated list, which replaces the shown one directly.
            _nativeDevices.value = api.unbindNativeDevice(
                url,
                device.ref,
                storage.ensureDeviceId()
            )
            _nativeDevicesError.value = null
            showToast(
                if (device.current) "Это устройство отвязано" else "Устройство отвязано"
            )
        } catch (gone: NativeDevicesException.DeviceGone) {
            // The device was already gone on the server, so the list is reloaded to drop it.
            _nativeDevicesError.value = gone.message
            refreshNativeDevices()
        } catch (limited: NativeDevicesException.RateLimited) {
            // Pause native device requests for 30 seconds after a rate limit.
            nativeDevicesPausedUntilMs = System.currentTimeMillis() + NativeDevicesPolicy.RATE_LIMIT_PAUSE_MS
            _nativeDevicesError.value = limited.message
        } catch (error: Exception) {
            _nativeDevicesError.value =
                (error as? NativeDevicesException)?.message ?: NativeDevicesException.Unavailable().message
        }
    }

    /**
     * Writes tokens only while revision still equals authRevision, checked inside authWriteMutex.
     * logout raises authRevision before taking the same lock, so a save waiting behind it fails
     * the check and cannot restore tokens after they were cleared. The result tells the caller
     * whether its sign-in is still current after the write.
     */
    private suspend fun saveAuth(
        revision: Long,
        tokens: AuthTokens,
        subscriptionToken: String? = null,
        newSignIn: Boolean = false,
    ): Boolean = authWriteMutex.withLock {
        if (revision != authRevision) return@withLock false
        storage.saveTokens(
            tokens.accessToken,
            tokens.refreshToken,
            subscriptionToken,
            newSignIn,
        )
        // A new sign-in drops the state bound to the previous account.
        if (revision == authRevision && newSignIn) {
            clearAccountBoundState()
        }
        revision == authRevision
    }

    internal suspend fun nativeConfig(): VPNConfig {
        // The token is read before the load so a 401 can name it as stale; without a stored token
        // the refresh step reports false.
        val token = storage.getAccessToken()
        return recoverAuthenticatedProfile(
            load = { requestVpnConfig() },
            isUnauthorized = { it is ApiException && it.code == 401 },
            refresh = {
                refreshAfterStale(token ?: return@recoverAuthenticatedProfile false)
            },
        )
    }

    /**
     * If the stored token already differs from the stale one, another caller refreshed it while
     * this one waited for the lock, so true is returned without a request. Example: two loads fail
     * with the same token; the first refreshes, the second sees the new token and skips. No
     * refresh token gives false.
     */
    internal suspend fun refreshAccessAfterUnauthorized(stale: String): Boolean =
        accountRecoveryMutex.withLock {
            val current = storage.getAccessToken()
            if (current != null && current != stale) return@withLock true
            val refreshToken = storage.getRefreshToken() ?: return@withLock false
            saveAuth(authRevision, api.refresh(refreshToken))
        }

    /**
     * Holds accountRecoveryMutex for the whole restore. No tokens at all returns false at once;
     * only a refresh token means fresh tokens are fetched first. The profile load then recovers
     * from a 401 through refreshCredentialsCall, and the profile is stored only if isCurrent still
     * holds. Cancellation is rethrown; other errors set lastError only for a current restore and
     * return false.
     */
    suspend fun restoreAccountProfile(): Boolean = accountRecoveryMutex.withLock {
        val revision = authRevision
        // Shared with refreshCredentials, which may replace the access token held here.
        val accessToken = Ref.ObjectRef<String>()
        accessToken.element = storage.getAccessToken()
        if (accessToken.element == null) {
            if (storage.getRefreshToken() == null) return@withLock false
        }

        try {
            if (accessToken.element == null) {
                if (!refreshCredentials(revision, accessToken)) return@withLock false
            }

            val profile = recoverAuthenticatedProfile(
                load = { fetchProfile() },
                isUnauthorized = { it is ApiException && it.code == 401 },
                refresh = { refreshCredentialsCall(revision, accessToken) },
            )

            // A newer sign-in or a token written by another path makes this result belong to an
            // old session, so it is dropped.
            if (isCurrent(revision, accessToken)) {
                _user.value = profile
                _lastError.value = null
                true
            } else {
                false
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (isCurrent(revision, accessToken)) {
                _lastError.value = error.message
            }
            false
        }
    }

    // A restore is still current while no sign-in change happened and the stored token is the one it used.
    private suspend fun isCurrent(revision: Long, accessToken: Ref.ObjectRef<String>): Boolean {
        return revision == authRevision && storage.getAccessToken() == accessToken.element
    }

    // Exchanges the stored refresh token for new tokens while the auth revision is still current.
    internal suspend fun refreshCredentials(expectedRevision: Long, accessToken: Ref.ObjectRef<String>): Boolean {
        val refreshToken = storage.getRefreshToken() ?: return false
        if (!isCurrent(expectedRevision, accessToken)) return false
        val tokens = api.refresh(refreshToken)
        if (!isCurrent(expectedRevision, accessToken)) return false
        if (!saveAuth(expectedRevision, tokens)) return false
        accessToken.element = tokens.accessToken
        return isCurrent(expectedRevision, accessToken)
    }

    fun onForeground() {
        // Runs first so a tunnel the system stopped while the app was in the background is shown
        // as disconnected before anything else.
        reconcileExternalTunnelState()
        // A "no internet" error is cleared once the underlying network is back; mock mode skips
        // the check.
        if (!useMockApi && isStaleNoInternetError(
                _connectionState.value,
                NetworkAvailability.isUnderlyingInternetAvailable(context),
            )
        ) {
            _connectionState.value = VPNConnectionState.Disconnected
        }
        // Starts at most one recovery at a time, and only after the first bootstrap finished.
        if (bootstrapFinished && accountRecoveryJob?.isActive != true) {
            accountRecoveryJob = scope.launch {
                val prevUser = _user.value
                if (!restoreAccountProfile()) {
                    return@launch
                }
                val cur = _user.value
                // The account counts as changed when the user id, the active flag or the expiry
                // string differs from before the restore; then, or when no locations are loaded,
                // the server list is reloaded.
                val accountChanged = prevUser?.userId != cur?.userId ||
                    prevUser?.hasActiveSubscription != cur?.hasActiveSubscription ||
                    prevUser?.subscriptionExpiresAt != cur?.subscriptionExpiresAt
                if (_locations.value.isEmpty() || accountChanged) {
                    refreshLocations()
                }
                if (hasActiveDrataLiaSubscription) {
                    _homeBanner.value = null
                }
            }
        }
    }

    suspend fun refreshLocations() {
        // Native path: needs a signed-in user and reads servers only from the feed. An empty feed
        // is raised as an error so it goes through the same handler as a failed load.
        if (api.usesNativeDelivery) {
            if (_user.value == null) return
            val expectedRevision = authRevision
            try {
                val happ = loadHappFeedLocations().orEmpty()
                // A sign-in or logout during the feed load makes these locations belong to another
                // account, so they are discarded.
                if (expectedRevision != authRevision) return
                if (happ.isEmpty()) {
                    throw ApiException("В подписке нет доступных серверов")
                }
                _locations.value = preservingVerifiedReachability(happ)
                _lastError.value = null
                restoreOrPickLocation()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (expectedRevision != authRevision) return
                // On failure the list is wiped and the selection cleared, but the last non-empty
                // list is kept so preservingVerifiedReachability can still carry its results over
                // on the next load.
                if (_locations.value.isNotEmpty()) {
                    locationsBeforeWipe = _locations.value
                }
                _locations.value = emptyList()
                _selectedLocation.value = null
                _lastError.value = e.message
            }
            return
        }

        // Non-native path: the location API wins, the feed is the fallback, and when both give
        // nothing only lastError is set and the current list stays.
        val remote = runCatching { api.vpnLocations() }.getOrNull()
        if (!remote.isNullOrEmpty()) {
            _locations.value = preservingVerifiedReachability(remote)
            restoreOrPickLocation()
            return
        }
        val happ = loadHappFeedLocations()
        if (!happ.isNullOrEmpty()) {
            _locations.value = preservingVerifiedReachability(happ)
            restoreOrPickLocation()
        } else {
            _lastError.value = "Не удалось загрузить серверы"
        }
    }

    // Carries the verified status and ping of known locations over to the incoming list.
    private fun preservingVerifiedReachability(
        incoming: List<VPNLocation>,
    ): List<VPNLocation> {
        // Previous results come from the current list, or from the last wiped one when it is
        // empty. Order of precedence: a down status from the API; then a previous "up" with a
        // ping, which is carried over; then a previous down status; otherwise verified
        // reachability is cleared. Example: a server known "up" at 80 ms and now reported "UP"
        // keeps 80 ms; reported "offline" it loses its ping.
        val current = _locations.value.ifEmpty { locationsBeforeWipe }.associateBy { it.id }
        return incoming.map { location ->
            var candidate = location
            val apiStatus = location.healthStatus?.lowercase().orEmpty()
            val previous = current[location.id]
            val previousStatus = previous?.healthStatus?.lowercase().orEmpty()
            candidate = when {
                apiStatus in listOf("down", "offline", "unreachable") -> candidate.copy(
                    pingMs = null,
                    healthStatus = apiStatus,
                )
                previous?.pingMs != null && previousStatus == "up" -> candidate.copy(
                    pingMs = previous.pingMs,
                    healthStatus = "up",
                )
                previousStatus in listOf("down", "offline", "unreachable") -> candidate.copy(
                    pingMs = null,
                    healthStatus = previousStatus,
                )
                else -> candidate.withoutVerifiedReachability()
            }
            candidate
        }
    }

    /** Restores the account profile, then refreshes the server list and reports the result with a toast. */
    suspend fun refreshSubscription() {
        // A second call while one is running returns at once instead of starting another restore.
        if (_isRefreshingSubscription.value) return
        _isRefreshingSubscription.value = true
        try {
            restoreAccountProfile()
            refreshLocations()
            val count = _locations.value.size
            if (count == 0) {
                showToast(_lastError.value ?: "Подписка: серверы не найдены")
            } else {
                // With servers, the toast gives their count through ServerCheckPolicy.serversRu;
                // with none, the last error or a generic message.
                showToast("Подписка обновлена · ${ServerCheckPolicy.serversRu(count)}")
            }
        } finally {
            _isRefreshingSubscription.value = false
        }
    }

    /** Locations from the subscription feed; null without a token, without a feed or when it has none. */
    private suspend fun loadHappFeedLocations(): List<VPNLocation>? {
        // Without any access or subscription token there is nothing to load, so null is returned
        // before the feed is touched.
        if (storage.getAccessToken().isNullOrBlank() && storage.getSubscriptionToken().isNullOrBlank()) {
            return null
        }
        val body = loadHappFeedBody() ?: return null
        return SingBoxFeedLocations.locationsFromFeedBody(body, api.usesNativeDelivery).takeIf { it.isNotEmpty() }
    }

    /** Host and port per location id, from the feed, the location itself or the known hosts. */
    private suspend fun loadFeedEndpoints(): Map<String, Pair<String, Int>> {
        val body = loadHappFeedBody()
        val endpoints = if (body != null) SingBoxFeedLocations.endpointsFromFeedBody(body) else emptyMap()
        val merged = endpoints.toMutableMap()
        // A location's own host overrides the feed; known hosts only fill gaps.
        for (location in _locations.value) {
            val host = location.host?.trim().orEmpty()
            if (host.isNotEmpty()) {
                merged[location.id] = host to (location.port ?: 443)
            } else if (!merged.containsKey(location.id)) {
                SingBoxFeedLocations.knownHost(location.id)?.let { merged[location.id] = it }
            }
        }
        if (_locations.value.isNotEmpty()) {
            val validIds = _locations.value.mapTo(mutableSetOf(), VPNLocation::id)
            val filtered = linkedMapOf<String, Pair<String, Int>>()
            for ((id, hostPort) in merged) {
                if (id in validIds) filtered[id] = hostPort
            }
            merged.clear()
            merged.putAll(filtered)
            for (location in _locations.value) {
                if (merged.containsKey(location.id)) continue
                val host = location.host?.trim().orEmpty()
                if (host.isNotEmpty()) {
                    merged[location.id] = host to (location.port ?: 443)
                } else {
                    SingBoxFeedLocations.knownHost(location.id)?.let { merged[location.id] = it }
                }
            }
        }
        return merged
    }

    private suspend fun loadHappFeedBody(): String? {
        // Native path: no cache, a singboxUrl is required, and the fetch carries the device id; a
        // missing URL or failed fetch is raised as ApiException so callers report it.
        if (api.usesNativeDelivery) {
            val feedUrl = nativeConfig().singboxUrl
                ?: throw ApiException("Нет ссылки подписки")
            val deviceHwid = storage.ensureDeviceId()
            return SingBoxFeedLocations.fetchBody(feedUrl, deviceHwid)
                ?: throw ApiException(
                    "Не удалось загрузить подписку. Проверьте лимит устройств и доступность сети",
                )
        }
        // Non-native path: a failed config load gives null, and singboxUrl is preferred here over
        // subscriptionUrl.
        val feedUrl = runCatching { nativeConfig() }.getOrNull()
            ?.let { it.singboxUrl ?: it.subscriptionUrl }
            ?: return null
        val now = System.currentTimeMillis()
        // Same URL within five minutes reuses the cached body, for example a fetch four minutes
        // after the last one; at five minutes or more it is fetched again. A failed fetch returns
        // null and leaves the old cache in place.
        if (cachedHappFeedUrl == feedUrl && now - cachedHappFeedAtMs < 5 * 60_000L) {
            cachedHappFeedBody?.let { return it }
        }
        val body = SingBoxFeedLocations.fetchBody(feedUrl) ?: return null
        cachedHappFeedUrl = feedUrl
        cachedHappFeedBody = body
        cachedHappFeedAtMs = now
        return body
    }

    suspend fun refreshPlans(): List<PaymentPlan> {
        // A failed or empty answer keeps the plans already shown, or falls back to
        // DefaultPaymentPlans.all when none were loaded.
        val plans = runCatching { api.paymentPlans() }.getOrDefault(emptyList())
            .ifEmpty { if (_plans.value.isNotEmpty()) _plans.value else DefaultPaymentPlans.all }
        _plans.value = plans
        return plans
    }

    suspend fun loadCatalog(): ExternalCatalog = api.externalCatalog()

    suspend fun refreshPaymentPolicy(): PaymentPolicy? {
        val policy = runCatching { api.paymentPolicy() }.getOrNull()
        // A failed fetch keeps the last policy, which starts as null.
        if (policy != null) {
            _paymentPolicy.value = policy
        }
        return policy ?: _paymentPolicy.value
    }

    fun selectLocation(location: VPNLocation) {
        // previous is captured only while connected, because it is used just to roll back a failed
        // reconnect.
        val wasConnected = _connectionState.value is VPNConnectionState.Connected
        val previous = if (wasConnected) _selectedLocation.value else null
        val previousAuto = _usesAutoRegion.value
        
        // Состояние соединения после смены сервера
        _connectionState.value = stateAfterServerChange(_connectionState.value)
        
        _usesAutoRegion.value = false
        _selectedLocation.value = location
        // Manual choice is persisted in the background; the flows change at once.
        scope.launch {
            storage.setUsesAutoRegion(false)
            storage.setSelectedLocationId(location.id)
        }

        // A live connection is rebuilt on the new server, with a rollback to the old one if that
        // fails.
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
        // The best location may be null when no healthy location exists; the null id is stored as
        // well.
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

    /**
     * Cancels any earlier rollback watcher, then disconnects and connects. With a previous server,
     * a watcher waits for the outcome; on Error it restores the previous server and auto flag,
     * persists them, shows a toast, waits one second and connects again. disconnect() cancels
     * switchJob, so a later manual disconnect also stops the rollback.
     */
    private fun switchServerKeepingLast(
        previous: VPNLocation?,
        previousAuto: Boolean,
    ) {
        switchJob?.cancel()
        disconnect()
        connect()
        if (previous == null) return
        // Ждём исхода подключения; при ошибке возвращаем прежний сервер
        switchJob = scope.launch {
            // Suspends until the first Connected, Error or Disconnected state, or until the next
            // switch cancels it.
            val outcome = _connectionState.first { switchOutcome(it) }
            // StateFlow.first sees the current value first, so an outcome set synchronously by
            // connect() ends the wait at once.
            if (outcome !is VPNConnectionState.Error) return@launch

            _usesAutoRegion.value = previousAuto
            _selectedLocation.value = previous
            storage.setUsesAutoRegion(previousAuto)
            storage.setSelectedLocationId(previous.id)
            showToast("Не удалось переключиться. Возвращаем сервер: ${previous.displayTitle}")
            delay(1000L)
            connect()
        }
    }

    private suspend fun restoreOrPickLocation() {
        // Auto mode always re-picks the best location. In manual mode the saved id is kept only if
        // that location exists and is healthy; otherwise the app falls back to auto mode and
        // persists that, so a saved server that went unhealthy switches the user to auto.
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
            locations.firstOrNull { it.id == savedId && it.isHealthy }?.let {
                _selectedLocation.value = it
                return
            }
        }

        _usesAutoRegion.value = true
        storage.setUsesAutoRegion(true)
        _selectedLocation.value = bestLocationForCurrentRegion(locations)
        storage.setSelectedLocationId(_selectedLocation.value?.id)
    }

    /**
     * Only healthy locations qualify, and among them those with a ping and status "up" are
     * preferred when any exist. Under HIGH or MEDIUM risk a recommendedForBlocks location comes
     * first, then a stealthReady foreign_exit one. Otherwise the UnmeasuredLast, ping and priority
     * comparators decide. Example: A up at 40 ms and B unmeasured gives A. Null when nothing is
     * healthy.
     */
    internal fun bestLocationForCurrentRegion(locations: List<VPNLocation>): VPNLocation? {
        val healthy = locations.filter { it.isHealthy }
        if (healthy.isEmpty()) return null
        val live = healthy.filter { it.pingMs != null && it.healthStatus?.lowercase() == "up" }
        val candidates = live.ifEmpty { healthy }

        when (RegionRiskDetector.risk) {
            RegionRisk.HIGH, RegionRisk.MEDIUM -> {
                candidates.firstOrNull { it.recommendedForBlocks }?.let { return it }
                candidates.firstOrNull { it.stealthReady && it.role == "foreign_exit" }?.let { return it }
            }
            else -> Unit
        }

        return candidates
            .sortedWith(UnmeasuredLast.thenByPing().thenByPriority())
            .firstOrNull()
    }

    /**
     * Excludes the failed id and applies the same live-first filter. Any risk other than LOW takes
     * recommendedForBlocks, then any stealthReady location without the role check, then the first
     * candidate; LOW takes the minimum by the comparator chain. Null when no other healthy
     * location exists.
     */
    internal fun nextFailoverLocation(afterId: String?): VPNLocation? {
        val locations = _locations.value
        val candidates = locations
            .filter { it.isHealthy && it.id != afterId }
            .let { healthy ->
                val live = healthy.filter { it.pingMs != null && it.healthStatus?.lowercase() == "up" }
                live.ifEmpty { healthy }
            }
        if (RegionRiskDetector.risk != RegionRisk.LOW) {
            return candidates.firstOrNull { it.recommendedForBlocks }
                ?: candidates.firstOrNull { it.stealthReady }
                ?: candidates.firstOrNull()
        }
        return candidates
            .minWithOrNull(UnmeasuredLast.thenByPing().thenByPriority())
    }

    private fun clearStaleSitesRequiredError() {
        // Clears the sites-required error once it no longer applies, so the user does not see an
        // error for a state already resolved.
        if (_connectionState.value.isStaleSitesRequiredError(_routingMode.value, enabledSiteCount)) {
            _connectionState.value = VPNConnectionState.Disconnected
        }
    }

    fun setRoutingMode(mode: RoutingMode) {
        // Same mode is a no-op, which also avoids a needless tunnel restart.
        if (_routingMode.value == mode) return
        _routingMode.value = mode
        // Persisted as the lowercased enum name, e.g. SITES becomes "sites".
        scope.launch { storage.setRoutingMode(mode.name.lowercase()) }
        clearStaleSitesRequiredError()
        restartTunnelForPolicyChange()
    }

    fun setStealthMode(mode: StealthMode) {
        // Unlike routing changes, a stealth change reconnects at once through disconnect and
        // connect, without the restart delay.
        if (_stealthMode.value == mode) return
        _stealthMode.value = mode
        scope.launch { storage.setStealthMode(mode.name.lowercase()) }
        val resolved = RegionRiskDetector.resolvedStealth(mode)
        showToast("Маскировка: ${mode.title} → ${resolved.title}")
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

    /**
     * Touching a preset switches routing to SITES, since the toggles only matter in that mode.
     */
    fun setPresetEnabled(id: String, enabled: Boolean) {
        if (_routingMode.value != RoutingMode.SITES) {
            _routingMode.value = RoutingMode.SITES
            scope.launch { storage.setRoutingMode(RoutingMode.SITES.name.lowercase()) }
        }
        // update applies the change atomically on the current map, so concurrent toggles do not
        // overwrite each other.
        _sitePresetEnabled.update { it + (id to enabled) }
        // Snapshot of enabled preset ids taken before the write is launched
        val enabledIds = _sitePresetEnabled.value.filterValues { it }.keys
        scope.launch { storage.setEnabledSitePresets(enabledIds) }
        clearStaleSitesRequiredError()
        restartTunnelForPolicyChange()
    }

    fun addCustomSite(raw: String) {
        // Input is reduced to a host by SingBoxRouting.normalizeHost; null means it could not be
        // read as a domain. Duplicates are detected on the normalized form.
        val host = SingBoxRouting.normalizeHost(raw)
        if (host == null) {
            showToast("Укажите домен, например twitch.tv")
            return
        }
        if (_customSites.value.contains(host)) {
            showToast("Уже добавлено")
            return
        }
        _customSites.value = _customSites.value + host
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
        // Removing a host that is not in the list changes nothing and returns. Routing mode stays
        // as it is; the tunnel restarts only when SITES routing uses the list.
        val next = _customSites.value.filter { it != host }
        if (next == _customSites.value) return
        _customSites.value = next
        scope.launch { storage.setCustomSites(_customSites.value.toSet()) }
        if (_routingMode.value == RoutingMode.SITES) restartTunnelForPolicyChange()
    }

    /**
     * Only a connected or connecting tunnel is restarted. All related jobs are cancelled, the
     * state is set to Connecting with counters zeroed, the tunnel stops, and after 400 ms the app
     * reconnects only if the state is still Connecting; a disconnect during the wait sets
     * Disconnected and cancels this job, so no reconnect happens. The toast is skipped on the MODE
     * tab.
     */
    private fun restartTunnelForPolicyChange() {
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
        connectJob?.cancel()
        trafficJob?.cancel()
        _connectionState.value = VPNConnectionState.Connecting
        _connectedSeconds.value = 0
        _uploadBytes.value = 0
        _downloadBytes.value = 0
        _trafficAvailable.value = false
        restartJob = scope.launch {
            runCatching { tunnel.stop() }
            delay(400)
            if (_connectionState.value is VPNConnectionState.Connecting) {
                _connectionState.value = VPNConnectionState.Disconnected
                connect()
            }
        }
    }

    // MARK: - Server check cancel

    fun stopServerCheck() {
        // Cancelling serverCheckJob cancels the coroutine running pingServers, whose cancellation
        // handler keeps the servers checked so far and restores the selection.
        if (!_isPingingServers.value) return
        serverCheckJob?.cancel()
        showToast("Проверка серверов остановлена")
    }

    // MARK: - VPN toggle

    fun toggleVpn() {
        // While servers are being checked the switch stops the check instead of touching the VPN.
        if (_isPingingServers.value) {
            stopServerCheck()
            return
        }
        when (_connectionState.value) {
            is VPNConnectionState.Disconnected, is VPNConnectionState.Error -> connect()
            is VPNConnectionState.Connecting, is VPNConnectionState.Connected -> disconnect()
        }
    }

    /**
     * Synchronous guards run in this order: active server check, SITES with no sites, no selection
     * while locations exist, no subscription, no VPN core. An empty location list passes the
     * selection check, because the native path loads locations later in prepareTunnelWithStealth.
     * Only then is Connecting set and the suspending connect launched, replacing any earlier
     * attempt.
     */
    fun connect() {
        if (_isPingingServers.value) {
            showToast("Идёт проверка серверов. Нажмите переключатель, чтобы остановить её")
            return
        }
        if (_routingMode.value == RoutingMode.SITES && enabledSiteCount == 0) {
            _connectionState.value = VPNConnectionState.Error("Выберите хотя бы один сайт в режиме «По сайтам»")
            _selectedTab.value = AppTab.MODE
            showToast("Выберите сайты для VPN")
            return
        }
        if (_selectedLocation.value == null && _locations.value.isNotEmpty()) {
            _connectionState.value = VPNConnectionState.Error("Не выбран сервер")
            return
        }

        // A logged-in user without an active subscription may still connect when delivery is
        // native. That bootstrap session must first prove its native access.
        val bootstrapSession = !hasActiveDrataLiaSubscription && api.usesNativeDelivery && _user.value != null
        if (!hasActiveDrataLiaSubscription && !bootstrapSession) {
            _connectionState.value = VPNConnectionState.Disconnected
            _lastError.value = null
            showToast("У вас нет подписки")
            _showNoSubscriptionAlert.value = true
            return
        }

        if (!tunnel.isRealCoreAvailable()) {
            _connectionState.value = VPNConnectionState.Error(
                "VPN-ядро не собрано (libbox). Подключение отключено, чтобы не оборвать интернет.",
            )
            showToast("Нет libbox.aar — см. scripts/fetch-libbox.sh")
            return
        }

        _connectionState.value = VPNConnectionState.Connecting
        connectJob?.cancel()
        connectJob = scope.launch {
            connect(needsNativeProof = bootstrapSession)
        }
    }

    /**
     * Native proof runs first for a bootstrap session. Auto mode re-picks the best location, a
     * stored access token is required, and the device registry must sync. Each attempt prepares,
     * starts and verifies the tunnel; success marks the server up, sets Connected and starts the
     * traffic timer. Cancellation is rethrown so callers that cancel connectJob see it end.
     */
    suspend fun connect(needsNativeProof: Boolean) {
        try {
            if (needsNativeProof && !confirmNativeAccess()) {
                _connectionState.value = VPNConnectionState.Disconnected
                _lastError.value = null
                showToast("У вас нет подписки")
                _showNoSubscriptionAlert.value = true
                return
            }

            val targetAuto = _usesAutoRegion.value
            if (targetAuto) {
                _selectedLocation.value = bestLocationForCurrentRegion(_locations.value)
                storage.setSelectedLocationId(_selectedLocation.value?.id)
            }
            if (storage.getAccessToken() == null) {
                _connectionState.value = VPNConnectionState.Error("Войдите по токену подписки, чтобы подключить VPN")
                showToast("Нужен вход по токену")
                return
            }

            if (!syncDeviceRegistry()) {
                throw ApiException(_lastError.value ?: "Не удалось проверить подписку")
            }

            // Native auto mode gets one attempt because the feed's pooled config chooses the
            // server; otherwise up to one attempt per location, at least one. Example: manual mode
            // with five locations allows five tries, but without auto failover the loop breaks
            // after the first failure.
            val attempts = if (_usesAutoRegion.value && api.usesNativeDelivery) 1 else _locations.value.size.coerceAtLeast(1)
            var failedLocationId: String? = null
            var remaining = attempts
            while (remaining-- > 0) {
                prepareTunnelWithStealth(true)
                tunnel.start()
                val latency = if (_usesAutoRegion.value && api.usesNativeDelivery) {
                    // The core's url-test gets 22 seconds to report a healthy delay; after that
                    // the endpoint ping still has to succeed, and a timeout counts as failure.
                    withTimeoutOrNull(22000) { healthyRoute() }?.let { verifySelectedVpnTraffic() }
                } else {
                    verifySelectedVpnTraffic()
                }
                if (latency != null) {
                    applyVerifiedPing(latency, "up")
                    _connectionState.value = VPNConnectionState.Connected
                    AppAnalytics.logOnce(AnalyticsEvent.TutorialComplete, "tutorial_complete")
                    startTrafficTimer()
                    return
                }
                failedLocationId = _selectedLocation.value?.id
                applyVerifiedPing(null, "unreachable")
                tunnel.stop()
                // In auto mode, fail over to the next location; otherwise give up.
                val next = if (_usesAutoRegion.value) failedLocationId?.let(::nextFailoverLocation) else null
                if (next == null) break
                _selectedLocation.value = next
                storage.setUsesAutoRegion(true)
                storage.setSelectedLocationId(next.id)
                showToast("Авто: пробуем ${next.displayTitle}")
                delay(350)
            }
            // Reached when attempts run out or no failover location exists; the generic handler
            // below turns it into an Error state.
            throw IllegalStateException(ConnectFailureMessage.forAttempt(_usesAutoRegion.value))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: ApiException) {
            // Both handlers stop the tunnel, turn the message into user text, fall back to a
            // generic text when it is blank, and add the network hint through connectFailureText.
            tunnel.stop()
            val rawMessage = ConnectFailureMessage.humanize(error.message).ifBlank { "Ошибка подключения" }
            val message = connectFailureText(rawMessage)
            _connectionState.value = VPNConnectionState.Error(message)
            showToast(message)
        } catch (error: Exception) {
            tunnel.stop()
            val rawMessage = ConnectFailureMessage.humanize(error.message).ifBlank { "Ошибка подключения" }
            val message = connectFailureText(rawMessage)
            _connectionState.value = VPNConnectionState.Error(message)
            showToast(message)
        }
    }

    /** Waits for the auto url-test of the running core to report a healthy delay. */
    private suspend fun healthyRoute(): Int? {
        // Polls every 200 ms with no limit of its own; connect bounds it with withTimeoutOrNull.
        while (SingBoxEngine.autoHealthyDelay == null) {
            delay(200L)
        }
        return SingBoxEngine.autoHealthyDelay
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
        repeat(2) { attempt ->
            val ping = withContext(Dispatchers.IO) { measureSelectedEndpointPing() }
            if (ping != null) return ping
            if (attempt == 0) delay(750)
        }
        return null
    }

    /** Не трогаем ping в «Авто» при нативной доставке. */
    private fun applyVerifiedPing(pingMs: Int?, healthStatus: String) {
        if (_usesAutoRegion.value && api.usesNativeDelivery) return
        // Without a selection there is nothing to update; otherwise the same id is replaced in the
        // location list so the list and the selection agree.
        val selected = _selectedLocation.value ?: return
        val updated = selected.copy(pingMs = pingMs, healthStatus = healthStatus)
        _selectedLocation.value = updated
        _locations.value = _locations.value.map { if (it.id == updated.id) updated else it }
    }

    internal suspend fun prepareTunnelWithStealth(escalateOnFailure: Boolean) {
        // On the native path an empty selection first triggers a location load, and still none
        // afterwards is raised as an error.
        if (_selectedLocation.value == null && api.usesNativeDelivery) {
            refreshLocations()
            if (_selectedLocation.value == null) {
                throw ApiException(_lastError.value ?: "В подписке нет доступных серверов")
            }
        }
        var current = _selectedLocation.value ?: return
        val region = RegionRiskDetector.detectedRegionCode
        // AUTO starts with STANDARD and leaves stronger masking to the fallback below.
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
            // Native delivery and callers that pass false get the error as is; only the non-native
            // connect path escalates.
            if (api.usesNativeDelivery || !escalateOnFailure) throw error
        }
        val maxStealth = StealthMode.MAX.apiValue
        // The escalation also moves to the failover location when one exists, and persists it;
        // without one it retries the same location with MAX stealth. A second failure propagates
        // to the caller.
        nextFailoverLocation(current.id)?.let { next ->
            current = next
            _selectedLocation.value = next
            storage.setSelectedLocationId(next.id)
        }
        showToast("Усиленная маскировка · ${current.displayTitle}")
        val prepared = sessionWithRoutingOverlay(current, maxStealth, region)
        tunnel.prepare(prepared.session, prepared.routingPolicy)
    }

    /**
     * Records loc as preparedLocation, which the traffic check then pings. The routing policy
     * follows the routing mode unless the caller overrides it. A feed-based config is used for
     * native delivery or STANDARD/AUTO stealth; otherwise the API builds the session. The result's
     * sing-box config is sanitised for the chosen policy.
     */
    private suspend fun sessionWithRoutingOverlay(
        loc: VPNLocation,
        stealth: String,
        region: String,
        routingPolicyOverride: TrustedRoutingPolicy? = null,
        probeSingleNode: Boolean = false,
    ): PreparedRoutingSession {
        preparedLocation = loc
        val routingPolicy = routingPolicyOverride ?: when (_routingMode.value) {
            RoutingMode.FULL -> TrustedRoutingPolicy.full()
            RoutingMode.SMART -> TrustedRoutingPolicy.smart()
            RoutingMode.SITES -> TrustedRoutingPolicy.sites(enabledProxyDomains)
        }
        val happSingbox = if (api.usesNativeDelivery || stealth == StealthMode.STANDARD.apiValue || stealth == StealthMode.AUTO.apiValue) {
            // ServerCheckPolicy.usePooledAutoConfig picks between a pooled config over ranked feed
            // endpoints and a config focused on this location's id; a missing feed body gives
            // null.
            loadHappFeedBody()?.let { body ->
                if (ServerCheckPolicy.usePooledAutoConfig(
                        usesAutoRegion = _usesAutoRegion.value,
                        nativeDelivery = api.usesNativeDelivery,
                        probeSingleNode = probeSingleNode,
                    )
                ) {
                    val endpoints = SingBoxFeedLocations.autoEndpoints(body)
                    // Ranking runs inside coroutineScope, so any child coroutines it starts finish
                    // before the config is built.
                    val ranked = coroutineScope { rankEndpoints(endpoints) }
                    SingBoxFeedLocations.autoConfigFromFeedBody(body, ranked)
                } else {
                    SingBoxFeedLocations.focusedConfigFromFeedBody(
                        rawJson = body,
                        locationId = loc.id,
                        displayName = loc.displayName,
                    )
                }
            }
        } else {
            null
        }
        // Native delivery has no API fallback, so a location absent from the feed is an error.
        if (api.usesNativeDelivery && happSingbox == null) {
            throw ApiException("Выбранный сервер отсутствует в подписке. Обновите список")
        }
        val session = if (happSingbox != null) {
            _lastStealthSummary.value = "happ · ${StealthMode.STANDARD.title}"
            VPNSessionConfig(
                locationId = loc.id,
                plan = "full",
                mode = "full",
                displayName = loc.displayName,
                vlessUri = "",
                singboxOutbound = JsonObject(emptyMap()),
                singboxConfig = happSingbox,
                stealthLevel = StealthMode.STANDARD.apiValue,
                region = region,
            )
        } else {
            api.vpnSessionConfig(loc.id, "full", stealth = stealth, region = region)
        }
        _lastStealthSummary.value = listOfNotNull(session.stealthLevel, session.encryption?.obfuscation).joinToString(" · ").ifBlank { null }
        val singbox = SingBoxConfigSanitizer.sanitizeForTrustedLocalPlan(session.singboxConfig, routingPolicy)
        return PreparedRoutingSession(
            session = session.copy(singboxConfig = singbox),
            routingPolicy = routingPolicy,
        )
    }

    fun disconnect() {
        // Every related job is cancelled first, so no rollback, restart, server check, connect or
        // traffic loop can revive the connection. The tunnel stop runs in the background while the
        // state resets at once.
        switchJob?.cancel()
        serverCheckJob?.cancel()
        restartJob?.cancel()
        connectJob?.cancel()
        trafficJob?.cancel()
        scope.launch { tunnel.stop() }
        _connectionState.value = VPNConnectionState.Disconnected
        _connectedSeconds.value = 0
        _uploadBytes.value = 0
        _trafficAvailable.value = false
        _downloadBytes.value = 0
    }

    fun reconcileExternalTunnelState() {
        // Only in real mode, and only when the app shows Connected while the service reports no
        // tunnel; counters reset the same way as in disconnect.
        if (!useMockApi && !DrataLiaVpnService.isTunnelRunning() && _connectionState.value is VPNConnectionState.Connected) {
            trafficJob?.cancel()
            _connectionState.value = VPNConnectionState.Disconnected
            _connectedSeconds.value = 0
            _uploadBytes.value = 0
            _trafficAvailable.value = false
            _downloadBytes.value = 0
        }
    }

    /**
     * Loops once a second while the state is Connected. In real mode it updates the network-lost
     * flag, reconciles with the service, and copies time and traffic from it; traffic is marked
     * unavailable while the service has no snapshot. In mock mode it only waits. Any earlier timer
     * is cancelled so only one runs.
     */
    private fun startTrafficTimer() {
        trafficJob?.cancel()
        trafficJob = scope.launch {
            try {
                while (isActive && _connectionState.value is VPNConnectionState.Connected) {
                    if (!useMockApi) {
                        val underlyingNetworkAvailable = NetworkAvailability.isUnderlyingInternetAvailable(context)
                        _networkLost.value = !underlyingNetworkAvailable
                        // If the service stopped, reconciliation sets Disconnected and cancels
                        // this very job; the loop ends at the next check or delay.
                        reconcileExternalTunnelState()
                        _connectedSeconds.value = DrataLiaVpnService.getConnectedSeconds()
                        val snapshot = DrataLiaVpnService.trafficSnapshot()
                        _trafficAvailable.value = snapshot != null
                        if (snapshot != null) {
                            _uploadBytes.value = snapshot.upload
                            _downloadBytes.value = snapshot.download
                        }
                    }
                    delay(1_000)
                }
            } finally {
                _networkLost.value = false
            }
        }
    }

    val isRealCoreAvailable: Boolean get() = tunnel.isRealCoreAvailable()

    /**
     * Errors turn into user text through EmailAuthErrorMessage and give false; success clears the
     * last error.
     */
    suspend fun requestEmailCode(email: String): Boolean = try {
        api.requestEmailCode(email.trim())
        _lastError.value = null
        true
    } catch (error: Exception) {
        _lastError.value = EmailAuthErrorMessage.humanize(error.message)
        false
    }

    suspend fun confirmEmailCode(email: String, code: String): Boolean {
        // A pending browser login is cancelled so two sign-ins do not race, then a new revision
        // marks this attempt; every later step checks it and gives up once another sign-in or
        // logout happened.
        cancelDeviceLogin()
        // Results of a sign-in attempt superseded by a newer one are dropped.
        val revision = ++authRevision
        return try {
            val tokens = api.confirmEmailCode(email.trim(), code.trim(), storage.ensureDeviceId())
            // saveAuth with newSignIn also clears state bound to the previous account before the
            // new profile loads.
            if (!saveAuth(revision, tokens, newSignIn = true)) {
                false
            } else {
                AppAnalytics.log(
                    if (tokens.accountCreated == true) AnalyticsEvent.SignUp(AnalyticsEvent.Method.EMAIL)
                    else AnalyticsEvent.Login(AnalyticsEvent.Method.EMAIL),
                )
                val profile = api.me()
                if (revision != authRevision) false
                else {
                    _user.value = profile
                    _lastError.value = null
                    refreshPaymentPolicy()
                    refreshLocations()
                    if (revision != authRevision) false
                    else {
                        _phase.value = AppPhase.MAIN
                        showToast("Вход выполнен")
                        true
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (revision == authRevision) {
                _lastError.value = EmailAuthErrorMessage.humanize(error.message)
            }
            false
        }
    }

    suspend fun loginWithToken(rawToken: String) {
        val token = SubscriptionTokenParser.normalize(rawToken)
        // A truncated token is rejected before any state changes, so an ongoing device login is
        // left running.
        if (SubscriptionTokenParser.looksTruncated(token)) {
            _lastError.value = "Токен обрезан. Вставьте полную ссылку из бота (весь UUID)."
            return
        }
        cancelDeviceLogin()
        val revision = ++authRevision
        try {
            // The device id is read from storage when still blank and kept in the field for later
            // calls.
            val did = deviceId.ifBlank { storage.ensureDeviceId() }.also { deviceId = it }
            val tokens = api.tokenLogin(token, did)
            if (!saveAuth(revision, tokens, token, newSignIn = true)) return
            val user = api.me()
            if (revision != authRevision) return
            _user.value = user
            syncDeviceRegistry()
            refreshLocations()
            refreshAutoRenewStatus()
            if (revision != authRevision) return
            _lastError.value = null
            if (hasActiveDrataLiaSubscription) _homeBanner.value = null
            _phase.value = AppPhase.MAIN
            showToast("Вход выполнен")
        } catch (e: CancellationException) {
            throw e
        } catch (exc: ApiException) {
            if (revision != authRevision) return
            // 404 and 403 get fixed texts; other codes show the server message.
            _lastError.value = when (exc.code) {
                404 -> "Token не найден. Проверьте ссылку в @example_helper или купите подписку."
                403 -> "Подписка истекла"
                else -> exc.message
            }
        } catch (exc: Exception) {
            if (revision != authRevision) return
            _lastError.value = exc.message
        }
    }

    // Returns false only when the native config fails or the server reports the device limit.
    suspend fun syncDeviceRegistry(): Boolean {
        // Native branch: the VPN config itself proves access and supplies the native expiry.
        // lastError is not cleared on success.
        return if (api.usesNativeDelivery) {
            try {
                val nativeCfg = nativeConfig()
                nativeAccessExpiresAt = nativeCfg.nativeExpiresAt
                true
            } catch (e: Exception) {
                nativeAccessExpiresAt = null
                _lastError.value = e.message
                false
            }
        } else {
            try {
                // Non-native branch registers this device with values from ClientMeta; the device
                // list comes from the registration answer, or is fetched when that answer has
                // none.
                val result = api.registerDevice(
                    deviceId = deviceId,
                    deviceName = ClientMeta.deviceName,
                    displayName = ClientMeta.deviceName,
                    vendor = ClientMeta.manufacturer.ifBlank { "Android" },
                    model = ClientMeta.model,
                    osName = "Android",
                    osVersion = ClientMeta.osVersion,
                    deviceType = ClientMeta.deviceType,
                    platform = "android",
                    clientVersion = ClientMeta.appVersion,
                )
                _devices.value = result.devices ?: api.listDevices(
                    token = _user.value?.subscriptionToken,
                )
                true
            } catch (e: ApiException) {
                // Only a 403 whose message mentions the limit counts as the device-limit case: the
                // list is refreshed, a toast shown, a connect in progress turned into an error,
                // and false returned. Any other failure keeps the last list on a failed fetch and
                // still returns true.
                if (e.code == 403 && e.message?.contains("лимит", ignoreCase = true) == true) {
                    _lastError.value = e.message
                    _devices.value = runCatching {
                        api.listDevices(token = _user.value?.subscriptionToken)
                    }.getOrDefault(_devices.value)
                    showToast(e.message ?: "Лимит устройств")
                    if (_connectionState.value is VPNConnectionState.Connecting) {
                        _connectionState.value = VPNConnectionState.Error(e.message ?: "Лимит устройств")
                    }
                    false
                } else {
                    _devices.value = runCatching {
                        api.listDevices(token = _user.value?.subscriptionToken)
                    }.getOrDefault(_devices.value)
                    true
                }
            } catch (e: Exception) {
                _devices.value = runCatching {
                    api.listDevices(token = _user.value?.subscriptionToken)
                }.getOrDefault(_devices.value)
                true
            }
        }
    }

    private suspend fun resolvedSubscriptionToken(): String? {
        // The profile's token is preferred; a blank or missing one falls back to the stored
        // subscription token.
        return (_user.value?.subscriptionToken?.takeIf { it.isNotBlank() }
            ?: storage.getSubscriptionToken()?.takeIf { it.isNotBlank() })
    }

    suspend fun revokeDevice(registrySlotId: String) {
        val current = _devices.value
        val target = current.find { it.registrySlotId == registrySlotId }
        // The current device is being removed when the target slot carries our non-blank device
        // id, or when the slot id itself equals our device id.
        val removingCurrentDevice =
            !target?.deviceId.isNullOrBlank() && target?.deviceId == deviceId ||
                registrySlotId == deviceId
        // The slot disappears from the list at once; on failure the full previous list is put
        // back.
        _devices.value = current.filterNot { it.registrySlotId == registrySlotId }
        try {
            api.revokeDevice(resolvedSubscriptionToken(), registrySlotId)
            refreshDevices()
            // Revoking this device is followed by registering it again so it keeps a slot.
            if (removingCurrentDevice) {
                syncDeviceRegistry()
                showToast("Это устройство отключено — регистрируем снова")
            } else {
                showToast("Устройство отключено")
            }
        } catch (error: Exception) {
            _devices.value = current
            showToast(error.message?.ifBlank { null } ?: "Не удалось отключить устройство")
        }
    }

    suspend fun refreshDevices() {
        // The revision is checked after each suspending step so a list loaded for one account is
        // never shown under another; a failed fetch keeps the current list. The profile is
        // reloaded at the end so slot counts match.
        val revision = authRevision
        syncDeviceRegistry()
        // Results are dropped if the account changed while loading.
        if (revision != authRevision) return
        val items = runCatching {
            api.listDevices(resolvedSubscriptionToken())
        }.getOrElse { _devices.value }
        if (revision != authRevision) return
        _devices.value = items
        restoreAccountProfile()
    }

    suspend fun startCheckout(
        planId: String,
        method: PayMethod,
        autoRenew: Boolean = true,
    ): CheckoutResult {
        // Remembered only for the purchase analytics event in finalizePayment; an unknown plan id
        // stores null.
        pendingPurchasePlan = _plans.value.find { it.id == planId }
        return api.checkout(
            planId = planId,
            method = method,
            clientId = clientId,
            deviceId = deviceId,
            autoRenew = autoRenew,
        )
    }

    suspend fun refreshAutoRenewStatus() {
        // Without a user the status is reset locally and no request is made; a failed request
        // leaves the previous values.
        if (_user.value == null) {
            _autoRenewOn.value = false
            _autoRenewMessage.value = null
            return
        }
        runCatching {
            api.autoRenewStatus(clientId)
        }.onSuccess { status ->
            _autoRenewOn.value = status.autoRenew
            _autoRenewMessage.value = status.message
        }
    }

    suspend fun cancelAutoRenew(): Boolean {
        // Returns false without a request while another cancel is running; busy is cleared in
        // finally on every path.
        if (_autoRenewBusy.value) return false
        _autoRenewBusy.value = true
        return try {
            val result = api.cancelAutoRenew(clientId)
            _autoRenewOn.value = result.autoRenew
            _autoRenewMessage.value = result.message
            showToast(result.message?.ifBlank { null } ?: "Автопродление отключено")
            true
        } catch (e: Exception) {
            showToast(e.message?.ifBlank { null } ?: "Не удалось отключить автопродление")
            false
        } finally {
            _autoRenewBusy.value = false
        }
    }

    suspend fun finalizePayment(paymentId: String): Boolean {
        // A profile is needed to know whose payment this is; if none is loaded, a restore is tried
        // first.
        if (_user.value == null && !restoreAccountProfile()) return false
        val expectedUser = _user.value?.userId ?: return false
        val expectedAuthRevision = authRevision
        try {
            val status = api.paymentStatus(paymentId)
            // The result is dropped when the account or auth revision changed during the request,
            // so one user's payment never updates another user's screen.
            if (expectedAuthRevision != authRevision || _user.value?.userId != expectedUser) return false
            if (status.isSucceeded) {
                // Wait for the paid subscription to show up in the profile
                val entitlementReady = finalizePaymentReady(expectedAuthRevision, expectedUser)
                if (expectedAuthRevision != authRevision || _user.value?.userId != expectedUser) return false
                if (entitlementReady) { _homeBanner.value = null }
                pendingPurchasePlan?.let { plan ->
                    AppAnalytics.log(AnalyticsEvent.Purchase((plan.priceRub * 100L), "RUB", plan.id.lowercase(), plan.months, paymentId))
                }
                pendingPurchasePlan = null
                showToast(if (entitlementReady) "Подписка активирована" else "Оплата подтверждена. Доступ ещё готовится — обновите подписку через несколько секунд")
                return entitlementReady
            }
            showToast(if (status.status == "pending") "Оплата ещё обрабатывается…" else "Статус: ${status.status}")
            return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (expectedAuthRevision != authRevision || _user.value?.userId != expectedUser) return false
            _lastError.value = e.message
            showToast("Не удалось проверить оплату")
            return false
        }
    }

    fun handlePaymentDeepLink(url: String) {
        // Links outside the two accepted schemes are ignored; auth callbacks are recognised by
        // their path or session_id and routed away from payment handling.
        if (!url.startsWith("proon://") && !url.startsWith("dratalia://")) return
        if (url.contains("auth/done") || url.contains("session_id=")) {
            handleAuthDeepLink(url)
            return
        }
        // The id runs up to the next '&', so a query of "payment_id=abc&x=1" yields "abc"; without
        // a payment id nothing happens.
        val paymentId = Regex("payment_id=([^&]+)").find(url)?.groupValues?.getOrNull(1) ?: return
        scope.launch { finalizePayment(paymentId) }
    }

    fun handleAuthDeepLink(url: String) {
        // Nothing happens without an active device-login session. A returned id that differs from
        // it is ignored; a link without an id polls the active session.
        val activeSessionId = _deviceLoginSessionId.value ?: return
        val returnedSessionId = Regex("session_id=([^&]+)").find(url)?.groupValues?.getOrNull(1)
        if (returnedSessionId != null && returnedSessionId != activeSessionId) return
        scope.launch { pollDeviceLoginOnce(returnedSessionId ?: activeSessionId) }
    }

    fun cancelDeviceLogin() {
        // The generation bump makes an in-flight startDeviceLogin discard its result, and clearing
        // the secret makes pollDeviceLoginOnce stop sending requests.
        deviceLoginGeneration++
        deviceLoginPollJob?.cancel()
        deviceLoginPollJob = null
        _deviceLoginWaiting.value = false
        _deviceLoginSessionId.value = null
        deviceLoginPollSecret = null
    }

    /**
     * Cancels any earlier attempt, then creates a server session. Its id and secret are stored and
     * polling starts only if no newer attempt or account change happened meanwhile; the returned
     * URL is opened by the caller. Errors are reported only for a still-current attempt and give
     * null.
     */
    suspend fun startDeviceLogin(language: String): String? {
        cancelDeviceLogin()
        // Results are discarded if another login attempt or auth change happened meanwhile
        val generation = deviceLoginGeneration
        val revision = authRevision
        return try {
            val client = api
            val resolvedDeviceId = deviceId.ifBlank { storage.ensureDeviceId() }
            val result = client.createDeviceLoginSession(
                deviceId = resolvedDeviceId,
                displayName = ClientMeta.deviceName,
                platform = "android",
                deviceType = ClientMeta.deviceType,
                language = language,
            )
            if (generation == deviceLoginGeneration && revision == authRevision) {
                _deviceLoginSessionId.value = result.sessionId
                deviceLoginPollSecret = result.pollSecret
                _deviceLoginWaiting.value = true
                _lastError.value = null
                startDeviceLoginPolling(result.sessionId)
                result.loginUrl
            } else {
                null
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == deviceLoginGeneration && revision == authRevision) {
                _lastError.value = error.message ?: "Не удалось начать вход"
                showToast(_lastError.value ?: "Ошибка")
            }
            null
        }
    }

    private fun startDeviceLoginPolling(sessionId: String) {
        deviceLoginPollJob?.cancel()
        deviceLoginPollJob = scope.launch {
            // At most 150 polls two seconds apart, so roughly five minutes plus request time. The
            // loop ends early when waiting is cleared elsewhere or a poll reports a final result;
            // running out shows a timeout toast.
            repeat(150) {
                if (!_deviceLoginWaiting.value) return@launch
                if (pollDeviceLoginOnce(sessionId)) return@launch
                delay(2000)
            }
            if (_deviceLoginWaiting.value) {
                _deviceLoginWaiting.value = false
                showToast("Время ожидания входа истекло")
            }
        }
    }

    // Returns true once polling should stop (signed in or session expired)
    private suspend fun pollDeviceLoginOnce(sessionId: String): Boolean {
        return try {
            // Without a secret there is no session to poll. A session or secret that changed
            // during the request means the answer is for an older session, so it is ignored.
            val pollSecret = deviceLoginPollSecret ?: return false
            val result = api.pollDeviceLoginSession(sessionId, pollSecret)
            if (_deviceLoginSessionId.value != sessionId || deviceLoginPollSecret != pollSecret) return false

            when {
                result.hasTokens -> {
                    applyDeviceLoginTokens(result)
                    true
                }
                result.isExpired -> {
                    cancelDeviceLogin()
                    showToast("Сессия входа истекла")
                    true
                }
                else -> false
            }
        } catch (error: Exception) {
            _lastError.value = error.message
            false
        }
    }

    private suspend fun applyDeviceLoginTokens(poll: DeviceLoginPollResult) {
        val access = poll.accessToken ?: return
        val refresh = poll.refreshToken ?: return

        // The revision is raised here, so saveAuth treats this as the newest sign-in and older
        // flows stop.
        val revision = authRevision + 1
        authRevision = revision
        if (!saveAuth(revision, AuthTokens(access, refresh), poll.subscriptionToken, true)) return

        // The poll may already carry the profile; otherwise it is fetched.
        val profile = poll.user ?: api.me()
        if (revision != authRevision) return
        _user.value = profile
        runCatching { syncDeviceRegistry() }
        refreshLocations()
        if (revision != authRevision) return
        storage.setOnboardingDone(true)
        if (revision != authRevision) return
        // cancelDeviceLogin may cancel the polling coroutine this runs in; the lines after it do
        // not suspend, so they still complete.
        cancelDeviceLogin()
        _lastError.value = null
        _phase.value = AppPhase.MAIN
        showToast("Вход выполнен")
    }

    suspend fun loadSupportChat() {
        // Chat loaded for one account is dropped if the account changed during the request.
        val rev = authRevision
        try {
            val loaded = api.supportMessages(clientId)
            if (rev != authRevision) return
            _supportMessages.value = SupportChatEngine.visibleMessages(loaded)
            _supportError.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (rev != authRevision) return
            _supportError.value = "Не удалось загрузить историю чата. Проверьте соединение."
        }
    }

    suspend fun sendSupportMessage(text: String) {
        val clean = text.trim()
        // Blank text and a send already in progress are both ignored.
        if (clean.isBlank() || _supportSending.value) return
        val rev = authRevision
        _supportSending.value = true
        try {
            api.sendSupportMessage(clientId, clean)
            if (rev != authRevision) return
            val loaded = api.supportMessages(clientId)
            if (rev != authRevision) return
            _supportMessages.value = SupportChatEngine.visibleMessages(loaded)
            _supportError.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (rev != authRevision) return
            _supportError.value = "Не удалось отправить сообщение."
        } finally {
            // After an account change the flag belongs to the new account, which
            // clearAccountBoundState already reset, so it is left alone here.
            if (rev == authRevision) {
                _supportSending.value = false
            }
        }
    }

    fun clearSupportChat() {
        // Clears the local copy, then shows whatever SupportChatEngine still loads for this client
        // id.
        scope.launch {
            SupportChatEngine.clear(context, clientId)
            _supportMessages.value = SupportChatEngine.visibleMessages(
                SupportChatEngine.load(context, clientId),
            )
        }
    }

    /**
     * Resets everything tied to one account, including the feed cache, so data from the old
     * account is never shown or reused under a new one, and ends the connection. Tokens and phase
     * are left to the caller.
     */
    private fun clearAccountBoundState() {
        _user.value = null
        nativeAccessExpiresAt = null
        _locations.value = emptyList()
        locationsBeforeWipe = emptyList()
        _serverCheckSummary.value = null
        _serverCheckStopped.value = null
        stoppedCheckIds = emptySet()
        _selectedLocation.value = null
        _devices.value = emptyList()
        _nativeDevices.value = null
        _nativeDevicesMode.value = false
        _nativeDevicesError.value = null
        _paymentPolicy.value = null
        _autoRenewOn.value = false
        _autoRenewMessage.value = null
        _supportMessages.value = emptyList()
        _supportError.value = null
        _supportSending.value = false
        cachedHappFeedUrl = null
        cachedHappFeedBody = null
        cachedHappFeedAtMs = 0L
        disconnect()
    }

    fun logout() {
        // The revision is raised before anything else so every in-flight sign-in or restore drops
        // its result. Tokens are cleared under authWriteMutex, and only if no newer sign-in
        // happened while waiting for the lock.
        val rev = ++authRevision
        accountRecoveryJob?.cancel()
        cancelDeviceLogin()
        clearAccountBoundState()
        scope.launch {
            authWriteMutex.withLock {
                if (rev == authRevision) {
                    storage.clearAuth()
                }
            }
            if (rev == authRevision) {
                showToast("Вы вышли")
            }
        }
    }

    fun showToast(message: String) {
        // Each message clears itself after two seconds only if it is still shown. Example: A at 0
        // s and B at 1 s; A's timer at 2 s finds B and leaves it, B clears at 3 s. The same text
        // shown twice is cleared by the first timer.
        _toastMessage.value = message
        scope.launch {
            delay(2000)
            if (_toastMessage.value == message) {
                _toastMessage.value = null
            }
        }
    }

    fun dismissNoSubscriptionAlert() {
        _showNoSubscriptionAlert.value = false
    }

    fun dismissHomeBanner() {
        // The dismissal is persisted in the background while the banner disappears at once.
        scope.launch { storage.setHomeBannerDismissed(true) }
        _homeBanner.value = null
    }

    /** Создать сессию привязки TV на бэкенде. */
    suspend fun createTvPairingSession(displayName: String? = null): TvPairingCreateResult {
        // Platform and device type are fixed for a TV session; the display name defaults to the
        // device model.
        return api.createTvPairingSession(
            deviceId = deviceId,
            displayName = displayName ?: ClientMeta.model,
            platform = "android_tv",
            deviceType = "tv",
            appName = "ProON VPN TV"
        )
    }

    /** Опросить статус привязки TV. */
    suspend fun pollTvPairingSession(sessionId: String, pollSecret: String): TvPairingPollResult {
        return api.pollTvPairingSession(sessionId, pollSecret)
    }

    /** Сохранить полученный auth и перейти в основной экран. */
    suspend fun applyTvPairingAuth(result: TvPairingPollResult): Boolean {
        // Both tokens are required; a poll result without them gives false and changes nothing.
        val accessToken = result.accessToken ?: return false
        val refreshToken = result.refreshToken ?: return false
        cancelDeviceLogin()
        // Same revision pattern as the other sign-ins: a new revision, a save that clears the old
        // account, then checks after each suspending step.
        val revision = ++authRevision
        return try {
            val newTokens = AuthTokens(accessToken = accessToken, refreshToken = refreshToken)
            if (!saveAuth(
                    revision = revision,
                    tokens = newTokens,
                    subscriptionToken = result.subscriptionToken,
                    newSignIn = true,
                )
            ) {
                return false
            }
            val profile = result.user ?: api.me()
            if (revision != authRevision) return false
            _user.value = profile
            syncTvDeviceRegistry()
            refreshLocations()
            if (revision != authRevision) return false
            _lastError.value = null
            if (hasActiveDrataLiaSubscription) _homeBanner.value = null
            _phase.value = AppPhase.MAIN
            showToast("TV привязан")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (revision != authRevision) return false
            _lastError.value = e.message
            showToast("Не удалось завершить привязку TV")
            false
        }
    }

    /**
     * Привязать TV: парсим session_id из сканированного QR и подтверждаем на бэкенде,
     * затем обновляем список устройств подписки.
     */
    suspend fun claimTvPairingSession(rawPayload: String): Boolean {
        val fallbackMessage = "Не удалось привязать TV"
        // The session id comes from the scanned payload; an unreadable payload gives a toast and
        // no request.
        val sessionId = TvPairingParser.extractSessionId(rawPayload)
        if (sessionId == null) {
            showToast("Некорректный QR TV")
            return false
        }

        return try {
            val claimed = api.claimTvPairingSession(sessionId)
            // The subscription device list is reloaded so the new TV appears; its failure lands in
            // the same handlers as the claim.
            _devices.value = api.listDevices(_user.value?.subscriptionToken)
            showToast("TV «${claimed.tvDisplayName ?: "Android TV"}» привязан")
            true
        } catch (e: ApiException) {
            _lastError.value = e.message
            showToast(e.message ?: fallbackMessage)
            false
        } catch (e: Exception) {
            _lastError.value = e.message
            showToast(fallbackMessage)
            false
        }
    }

    private suspend fun syncTvDeviceRegistry(): Boolean {
        // Non-native path registers as a TV with fixed vendor, OS and platform values. Any 403
        // returns false after a toast; other failures count as success.
        if (!api.usesNativeDelivery) {
            return try {
                val result = api.registerDevice(
                    deviceId,
                    ClientMeta.model,
                    ClientMeta.model,
                    "Google",
                    ClientMeta.model,
                    "Android TV",
                    ClientMeta.osVersion,
                    "tv",
                    "android_tv",
                    ClientMeta.appVersion
                )
                // Fall back to the server's device list when registration does not return one
                _devices.value = result.devices ?: api.listDevices(_user.value?.subscriptionToken)
                true
            } catch (exc: ApiException) {
                if (exc.code == 403) {
                    showToast(exc.message ?: "Лимит устройств")
                    return false
                }
                true
            } catch (exc: Exception) {
                true
            }
        }
        // Native path matches syncDeviceRegistry: the VPN config proves access and supplies the
        // native expiry.
        return try {
            val config = nativeConfig()
            nativeAccessExpiresAt = config.nativeExpiresAt
            true
        } catch (exc: Exception) {
            nativeAccessExpiresAt = null
            _lastError.value = exc.message
            false
        }
    }

    /**
     * Pairs a session whose config is already sanitised with the routing policy used for it, so
     * both reach tunnel.prepare together.
     */
    private data class PreparedRoutingSession(
        val session: VPNSessionConfig,
        val routingPolicy: TrustedRoutingPolicy
    )

    /**
     * Checks every feed server in turn through a real tunnel. It stops the connection, skips
     * servers whose check was stopped recently, drops servers that fail a quick reachability test,
     * probes the rest one by one with full routing, marks results, then restores the previous
     * selection and reconnects if a VPN was active. Early returns inside the try still go through
     * the finally that clears progress.
     */
    suspend fun pingServers() {
        if (_isPingingServers.value) return
        _isPingingServers.value = true
        val restoreAutoRegion = _usesAutoRegion.value
        val prevLocationId = _selectedLocation.value?.id
        /**
         * Stores the caller's Job, so stopServerCheck and disconnect cancel the whole coroutine
         * that called this function.
         */
        serverCheckJob = kotlin.coroutines.coroutineContext[Job]
        _serverCheckSummary.value = null
        _serverCheckStopped.value = null
        _serverCheckEtaSec.value = null
        val startedAt = System.currentTimeMillis()
        val checkedIds = LinkedHashSet<String>()
        var endpointIds: Set<String> = emptySet()
        var okCount = 0
        try {
            // Both guards run inside the try so the finally still clears the pinging flag.
            if (!confirmNativeAccess()) { showToast("Для проверки серверов нужна активная подписка"); return }
            if (!tunnel.isRealCoreAvailable()) { showToast("VPN-ядро не установлено"); return }

            val endpoints = loadFeedEndpoints()
            if (endpoints.isEmpty()) {
                showToast("Нет адресов для пинга — обновите список")
                return
            }

            val wasConnected = _connectionState.value is VPNConnectionState.Connected
            // hadVpn includes a connect in progress, so that one is resumed after the check too.
            val hadVpn = wasConnected || _connectionState.value is VPNConnectionState.Connecting
            connectJob?.cancel(); trafficJob?.cancel()
            tunnel.stop()
            _connectionState.value = VPNConnectionState.Disconnected
            // A short pause after stopping gives the tunnel time to go down before the registry
            // call.
            delay(300)

            // On a failed registry sync the previous selection is restored and the VPN reconnected
            // if it was active and the choice is healthy, without probing anything.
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
            val recentlyStopped = System.currentTimeMillis() - stoppedCheckAtMs <= ServerCheckPolicy.RESUME_WINDOW_MS
            val skipIds: Set<String> = if (recentlyStopped) {
                // Only ids still in the feed are skipped, and the stopped set is emptied so a
                // later run does not reuse it.
                stoppedCheckIds.filterTo(mutableSetOf()) { it in feedIds }
            } else mutableSetOf()
            stoppedCheckIds = emptySet()

            val healthyIds = _locations.value.filter { it.isHealthy }.mapTo(LinkedHashSet()) { it.id }
            checkedIds.addAll(skipIds)
            // Skipped servers count as working only if they kept a ping and status "up" from
            // before.
            okCount = _locations.value.count { loc ->
                loc.id in skipIds && loc.pingMs != null && loc.healthStatus == "up"
            }

            // Skipped servers keep their last result, feed servers lose their verified
            // reachability before being measured again, and locations absent from the feed are
            // marked unreachable.
            _locations.value = _locations.value.map { loc ->
                when {
                    loc.id in skipIds -> loc
                    loc.id in feedIds -> loc.withoutVerifiedReachability()
                    else -> loc.copy(healthStatus = "unreachable", pingMs = null)
                }
            }

            // Быстрая параллельная проверка доступности адресов перед полной проверкой через туннель.
            val reachableIds = LinkedHashSet<String>()
            // pingReachable fills reachableIds; servers it does not add are marked unreachable
            // below and counted as checked without a tunnel probe.
            coroutineScope { pingReachable(endpoints, skipIds, reachableIds) }

            _locations.value = _locations.value.map { loc ->
                if (loc.id !in reachableIds && loc.id !in skipIds && loc.id in endpoints) {
                    loc.copy(healthStatus = "unreachable", pingMs = null)
                } else loc
            }
            checkedIds.addAll(feedIds.filter { it !in skipIds && it !in reachableIds })

            // Only reachable servers are probed, in the order ServerCheckPolicy.probeOrder gives
            // from the two predicates: previously healthy, and the smart/whitelist group, ru_entry
            // role or recommendedForBlocks flag.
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
            // The total counts probed plus skipped servers; unreachable ones are left out.
            // Example: 2 skipped and 5 reachable give 7, and the first probe is shown as 3/7.
            val totalServers = order.size + skippedCount
            for ((index, candidate) in order.withIndex()) {
                // The current list entry is used when present, so a status changed earlier in the
                // run is not overwritten by the older candidate copy.
                val loc = _locations.value.find { it.id == candidate.id } ?: candidate
                _connectionState.value = VPNConnectionState.Connecting
                val position = skippedCount + index
                _serverCheckProgress.value = position to totalServers
                showToast("Проверка ${position + 1}/$totalServers: ${loc.displayTitle}")
                var pingMs: Int? = null
                try {
                    // Full routing and a single-node session test only this server;
                    // sessionWithRoutingOverlay also sets preparedLocation, which
                    // verifySelectedVpnTraffic then pings.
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
                    // The tunnel is stopped after every probe, even when the probe failed or the
                    // check was cancelled.
                    runCatching { tunnel.stop() }
                    delay(300)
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
                // ServerCheckPolicy.etaSeconds estimates the remaining time from elapsed
                // milliseconds, probes done and probes planned.
                _serverCheckEtaSec.value = ServerCheckPolicy.etaSeconds(
                    System.currentTimeMillis() - startedAt, index + 1, order.size
                )
            }

            // Серверы из списка без пинга и без явного статуса отказа помечаем недоступными.
            _locations.value = _locations.value.map { loc ->
                val status = loc.healthStatus?.lowercase(Locale.ROOT).orEmpty()
                // Feed servers still without a ping and without an explicit down status are marked
                // unreachable, so every feed server ends with a verdict.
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
            // Failures are feed locations minus working ones, never below zero; for example 7 feed
            // servers with 4 working give 4 working and 3 unavailable.
            val failedCount = (feedCount - okCount).coerceAtLeast(0)
            _serverCheckSummary.value = okCount to failedCount
            showToast("Проверка завершена: $okCount работают · $failedCount недоступны")

            // Reconnects only when a VPN was active before the check and the restored selection is
            // healthy.
            if (hadVpn && _selectedLocation.value?.isHealthy == true) connect()

        } catch (e: CancellationException) {
            // Проверку остановили: запоминаем проверенные серверы и восстанавливаем выбор.
            withContext(NonCancellable) {
                // Checked servers are kept for the next run to resume from. If the check was
                // cancelled before the feed loaded, endpointIds is empty, so nothing is stored.
                finishPingServers(endpointIds, checkedIds, restoreAutoRegion, prevLocationId)
            }
            throw e
        } finally {
            serverCheckJob = null
            _serverCheckProgress.value = null
            _serverCheckEtaSec.value = null
            _isPingingServers.value = false
        }
    }

    // Location of the session last built for the tunnel; the traffic check measures its endpoint.
    private var preparedLocation: VPNLocation? = null

    /** TCP ping, through the running tunnel, of the endpoint of the location the session was built for. */
    private suspend fun measureSelectedEndpointPing(): Int? {
        // Null when no session was built or the location has no host; the port defaults to 443.
        val loc = preparedLocation ?: return null
        val host = loc.host?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return ServerPing.tcpMs(host, loc.port ?: 443)
    }

    // A "no internet" error is stale once the underlying network is available again.
    private fun isStaleNoInternetError(state: VPNConnectionState, underlyingAvailable: Boolean): Boolean =
        state is VPNConnectionState.Error && NetworkAvailability.isNoInternetMessage(state.message) && underlyingAvailable

    // The sites-required error is stale once routing left SITES or a site is enabled.
    private fun VPNConnectionState.isStaleSitesRequiredError(routingMode: RoutingMode, enabledSiteCount: Int): Boolean =
        this is VPNConnectionState.Error && message == "Выберите хотя бы один сайт в режиме «По сайтам»" &&
            (routingMode != RoutingMode.SITES || enabledSiteCount > 0)

    // A server change clears an error that belonged to the previous server; other states stay.
    private fun stateAfterServerChange(state: VPNConnectionState): VPNConnectionState =
        if (state is VPNConnectionState.Error) VPNConnectionState.Disconnected else state
}
