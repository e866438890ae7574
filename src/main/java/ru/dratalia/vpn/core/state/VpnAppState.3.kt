package ru.dratalia.vpn.core.state

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ru.dratalia.vpn.core.api.RealApiClient
import ru.dratalia.vpn.core.mock.MockApiClient
import ru.dratalia.vpn.core.model.AppConfig
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.AppTab
import ru.dratalia.vpn.core.model.AppearanceMode
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.PaymentPolicy
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.model.RoutingMode
import ru.dratalia.vpn.core.model.SitePresetCatalog
import ru.dratalia.vpn.core.model.StealthMode
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.net.ServiceNetwork
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.tunnel.AlwaysGrantedVpnPermissionGate
import ru.dratalia.vpn.core.tunnel.MockTunnelController
import ru.dratalia.vpn.core.tunnel.DrataLiaVpnService
import ru.dratalia.vpn.core.tunnel.TunnelController
import ru.dratalia.vpn.core.tunnel.VpnPermissionGate

/**
 * Upper bound on the splash screen: if startup is still in SPLASH after 3000 ms, the phase is
 * forced to DEVICE_AUTH.
 */
private const val SPLASH_CAP_MS = 3_000L

/**
 * Holds the app's UI state as read-only StateFlows backed by private mutable ones; all writes go
 * through this class.
 */
class VpnAppState(
    private val context: Context,
    private val storage: IdentityStorage,
    useMock: Boolean,
    private val harness: ScreenshotHarness?,
    private val requiresPrivacyNotice: Boolean,
) {
    /**
     * The token is passed as a lambda, not a value, so it is read whenever the client invokes it
     * rather than once at construction.
     */
    private val realApi = RealApiClient({ storage.getAccessToken() })
    private val mockApi = MockApiClient(harness)
    private var useMockApi = useMock
    private var vpnPermissionGate: VpnPermissionGate = AlwaysGrantedVpnPermissionGate
    private var tunnel: TunnelController = MockTunnelController()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others or the scope.
     * Main.immediate runs code directly when already on the main thread, so flow writes stay on
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val accountRecoveryMutex = Mutex()
    private val authWriteMutex = Mutex()

    /**
     * Starts in SPLASH and leaves it either through bootstrap or through the splash cap in init.
     */
    private val _phase = MutableStateFlow(AppPhase.SPLASH)
    val phase: StateFlow<AppPhase> = _phase.asStateFlow()

    private val _selectedTab = MutableStateFlow(AppTab.HOME)
    val selectedTab: StateFlow<AppTab> = _selectedTab.asStateFlow()

    private val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)
    val connectionState: StateFlow<VPNConnectionState> = _connectionState.asStateFlow()

    private val _networkLost = MutableStateFlow(false)
    val networkLost: StateFlow<Boolean> = _networkLost.asStateFlow()

    private val _user = MutableStateFlow<UserProfile?>(null)
    val user: StateFlow<UserProfile?> = _user.asStateFlow()

    private val _accountRestoring = MutableStateFlow(false)
    val accountRestoring: StateFlow<Boolean> = _accountRestoring.asStateFlow()

    private val _appConfig = MutableStateFlow<AppConfig?>(null)
    val appConfig: StateFlow<AppConfig?> = _appConfig.asStateFlow()

    private val _homeBanner = MutableStateFlow<PromoBanner?>(null)
    val homeBanner: StateFlow<PromoBanner?> = _homeBanner.asStateFlow()

    private val _locations = MutableStateFlow<List<VPNLocation>>(emptyList())
    val locations: StateFlow<List<VPNLocation>> = _locations.asStateFlow()

    private val _selectedLocation = MutableStateFlow<VPNLocation?>(null)
    val selectedLocation: StateFlow<VPNLocation?> = _selectedLocation.asStateFlow()

    private val _usesAutoRegion = MutableStateFlow(true)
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

    private val _sitePresetEnabled = MutableStateFlow<Map<String, Boolean>>(SitePresetCatalog.defaultEnabled.toMutableMap())
    val sitePresetEnabled: StateFlow<Map<String, Boolean>> = _sitePresetEnabled.asStateFlow()

    private val _customSites = MutableStateFlow<List<String>>(emptyList())
    val customSites: StateFlow<List<String>> = _customSites.asStateFlow()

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

    private val _autoRenewOn = MutableStateFlow(false)
    val autoRenewOn: StateFlow<Boolean> = _autoRenewOn.asStateFlow()

    private val _autoRenewMessage = MutableStateFlow<String?>(null)
    val autoRenewMessage: StateFlow<String?> = _autoRenewMessage.asStateFlow()

    private val _autoRenewBusy = MutableStateFlow(false)
    val autoRenewBusy: StateFlow<Boolean> = _autoRenewBusy.asStateFlow()

    private val _isRefreshingSubscription = MutableStateFlow(false)
    val isRefreshingSubscription: StateFlow<Boolean> = _isRefreshingSubscription.asStateFlow()

    private val _isPingingServers = MutableStateFlow(false)
    val isPingingServers: StateFlow<Boolean> = _isPingingServers.asStateFlow()

    private val _serverCheckProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    val serverCheckProgress: StateFlow<Pair<Int, Int>?> = _serverCheckProgress.asStateFlow()

    private val _serverCheckEtaSec = MutableStateFlow<Int?>(null)
    val serverCheckEtaSec: StateFlow<Int?> = _serverCheckEtaSec.asStateFlow()

    private val _serverCheckSummary = MutableStateFlow<Pair<Int, Int>?>(null)
    val serverCheckSummary: StateFlow<Pair<Int, Int>?> = _serverCheckSummary.asStateFlow()

    private val _serverCheckStopped = MutableStateFlow<Triple<Int, Int, Int>?>(null)
    val serverCheckStopped: StateFlow<Triple<Int, Int, Int>?> = _serverCheckStopped.asStateFlow()

    private var stoppedCheckIds: Set<String> = emptySet()

    private var locationsBeforeWipe: List<VPNLocation> = emptyList()

    private val _showNoSubscriptionAlert = MutableStateFlow(false)
    val showNoSubscriptionAlert: StateFlow<Boolean> = _showNoSubscriptionAlert.asStateFlow()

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

    private val _privacyAcknowledged = MutableStateFlow(false)
    val privacyAcknowledged: StateFlow<Boolean> = _privacyAcknowledged.asStateFlow()

    private val _nativeDevicesMode = MutableStateFlow(false)
    val nativeDevicesMode: StateFlow<Boolean> = _nativeDevicesMode.asStateFlow()

    private val _nativeDevices = MutableStateFlow<NativeDeviceList?>(null)
    val nativeDevices: StateFlow<NativeDeviceList?> = _nativeDevices.asStateFlow()

    private val _nativeDevicesError = MutableStateFlow<String?>(null)
    val nativeDevicesError: StateFlow<String?> = _nativeDevicesError.asStateFlow()

    // --- Приватное состояние сессии ---

    private var deviceId: String = ""
    /**
     * Both stay empty until the init coroutine loads them from storage; anything that reads them
     * earlier gets the empty string.
     */
    private var clientId: String = ""

    init {
        // Runs synchronously in the constructor, before any launched work starts.
        ServiceNetwork.init(context)
        // Restores saved identity and settings, then runs bootstrap while the splash cap is active.
        scope.launch {
            deviceId = storage.ensureDeviceId()
            clientId = storage.getClientId()
            // A saved value matches either the enum name, ignoring case, or apiPlan exactly, with
            // case counted. An unknown or missing value keeps SMART.
            storage.getRoutingMode()?.let { saved ->
                RoutingMode.entries.firstOrNull {
                    it.name.equals(saved, ignoreCase = true) || it.apiPlan == saved
                }?.let { _routingMode.value = it }
            }
            // Both the name and apiValue are compared ignoring case; an unmatched value keeps
            // AUTO.
            storage.getStealthMode()?.let { saved ->
                StealthMode.entries.firstOrNull {
                    it.name.equals(saved, ignoreCase = true) || it.apiValue.equals(saved, ignoreCase = true)
                }?.let { _stealthMode.value = it }
            }
            // An unmatched saved appearance leaves the default DARK in place.
            val savedAppearance = storage.getAppearance()
            AppearanceMode.entries.firstOrNull {
                it.apiValue.equals(savedAppearance, ignoreCase = true) ||
                    it.name.equals(savedAppearance, ignoreCase = true)
            }?.let { _appearance.value = it }
            _usesAutoRegion.value = storage.usesAutoRegion()
            // Null means nothing was saved, so the catalog defaults stay. Otherwise every catalog
            // preset gets an explicit entry, and saved ids not in the catalog are dropped.
            // Example: catalog {a, b, c} with saved {a, x} gives {a=true, b=false, c=false}.
            storage.getEnabledSitePresets()?.let { enabled ->
                _sitePresetEnabled.value = SitePresetCatalog.all
                    .associate { it.id to enabled.contains(it.id) }
                    .toMutableMap()
            }
            _customSites.value = storage.getCustomSites().toList()
            // Only in real mode: a tunnel that the service already reports as running is shown as
            // Connected, and the traffic timer is resumed. The mock tunnel is never checked here.
            if (!getUseMockApi() && DrataLiaVpnService.isTunnelRunning()) {
                _connectionState.value = VPNConnectionState.Connected
                startTrafficTimer()
            }
            if (!getUseMockApi()) {
                DrataLiaVpnService.refreshQuickSettingsTile(context)
            }
            // Launched as a child of this coroutine so it counts down while bootstrap runs. It
            // switches to DEVICE_AUTH only if the phase is still SPLASH, so a phase that bootstrap
            // already set is not overwritten.
            val splashCap = launch {
                delay(SPLASH_CAP_MS)
                if (_phase.value == AppPhase.SPLASH) {
                    _phase.value = AppPhase.DEVICE_AUTH
                }
            }
            bootstrap()
            // Cancelled once bootstrap returns, so a bootstrap that finishes within the cap never
            // triggers the forced switch.
            splashCap.cancel()
        }
    }

}
