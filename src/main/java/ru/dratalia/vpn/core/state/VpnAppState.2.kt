package ru.dratalia.vpn.core.state

import android.content.Context
import kotlin.Pair
import kotlin.Triple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import ru.dratalia.vpn.core.api.RealApiClient
import ru.dratalia.vpn.core.mock.MockApiClient
import ru.dratalia.vpn.core.mock.MockData
import ru.dratalia.vpn.core.model.AppConfig
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.AppTab
import ru.dratalia.vpn.core.model.AppearanceMode
import ru.dratalia.vpn.core.model.NativeDeviceList
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.PaymentPolicy
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.model.RoutingMode
import ru.dratalia.vpn.core.model.StealthMode
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.SupportMessage
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.tunnel.TunnelController
import ru.dratalia.vpn.core.tunnel.VpnPermissionGate

/**
 * Each piece of state is a private MutableStateFlow exposed through asStateFlow(). Callers can
 * observe the values but only this class can change them.
 */
class VpnAppState(
    private val context: Context,
    private val storage: IdentityStorage,
    private val harness: ScreenshotHarness,
    private val requiresPrivacyNotice: Boolean,
    private val scope: CoroutineScope,
) {

    /**
     * Built eagerly with the context even though useMockApi starts true.
     */
    private val realApi = RealApiClient(context)
    private val mockApi = MockApiClient()
    private var useMockApi = true

    private var accountRecoveryJob: Job? = null
    private var authRevision = 0L
    private var bootstrapFinished = false
    /**
     * Time of the cached feed in milliseconds. The initial 0, together with a null body and URL,
     * means nothing is cached yet.
     */
    private var cachedHappFeedAtMs = 0L
    private var cachedHappFeedBody: String? = null
    private var cachedHappFeedUrl: String? = null
    private var connectJob: Job? = null
    private var deviceLoginGeneration = 0L
    private var deviceLoginPollSecret: String? = null
    private var nativeAccessExpiresAt: String? = null

    @Volatile
    private var nativeDevicesPausedUntilMs = 0L
    private var pendingPurchasePlan: PaymentPlan? = null
    private var restartJob: Job? = null
    private var serverCheckJob: Job? = null
    private var stoppedCheckAtMs = 0L
    private var switchJob: Job? = null
    private var trafficJob: Job? = null

    /**
     * Mutex from kotlinx.coroutines is not reentrant. A coroutine that already holds it and calls
     * lock again suspends forever.
     */
    private val accountRecoveryMutex = Mutex()
    private val authWriteMutex = Mutex()

    /**
     * Every start begins at Splash.
     */
    private val _phase = MutableStateFlow<AppPhase>(AppPhase.Splash)
    val phase: StateFlow<AppPhase> = _phase.asStateFlow()

    private val _selectedTab = MutableStateFlow(AppTab.Home)
    val selectedTab: StateFlow<AppTab> = _selectedTab.asStateFlow()

    private val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)
    val connectionState: StateFlow<VPNConnectionState> = _connectionState.asStateFlow()

    private val _networkLost = MutableStateFlow(false)
    val networkLost: StateFlow<Boolean> = _networkLost.asStateFlow()

    private val _user = MutableStateFlow(UserProfile())
    val user: StateFlow<UserProfile> = _user.asStateFlow()

    /**
     * Starts true, so observers see a restoring state from the first collection.
     */
    private val _accountRestoring = MutableStateFlow(true)
    val accountRestoring: StateFlow<Boolean> = _accountRestoring.asStateFlow()

    /**
     * Seeded from MockData, so collectors get a complete value at once, before anything is loaded.
     */
    private val _appConfig = MutableStateFlow(MockData.appConfig)
    val appConfig: StateFlow<AppConfig> = _appConfig.asStateFlow()

    private val _homeBanner = MutableStateFlow(MockData.homeBanner)
    val homeBanner: StateFlow<PromoBanner> = _homeBanner.asStateFlow()

    private val _locations = MutableStateFlow(MockData.locations)
    val locations: StateFlow<List<VPNLocation>> = _locations.asStateFlow()

    /**
     * Throws NoSuchElementException while the class is being built if MockData.locations holds no
     * entry with isAutoSelection set. The mock list must always keep one auto entry.
     */
    private val _selectedLocation = MutableStateFlow(MockData.locations.first { it.isAutoSelection })
    val selectedLocation: StateFlow<VPNLocation> = _selectedLocation.asStateFlow()

    private val _usesAutoRegion = MutableStateFlow(true)
    val usesAutoRegion: StateFlow<Boolean> = _usesAutoRegion.asStateFlow()

    private val _plans = MutableStateFlow(MockData.plans)
    val plans: StateFlow<List<PaymentPlan>> = _plans.asStateFlow()

    private val _paymentPolicy = MutableStateFlow(MockData.paymentPolicy)
    val paymentPolicy: StateFlow<PaymentPolicy> = _paymentPolicy.asStateFlow()

    private val _devices = MutableStateFlow(MockData.devices)
    val devices: StateFlow<List<SubscriptionDevice>> = _devices.asStateFlow()

    private val _routingMode = MutableStateFlow(RoutingMode.None)
    val routingMode: StateFlow<RoutingMode> = _routingMode.asStateFlow()

    private val _stealthMode = MutableStateFlow(StealthMode.Direct)
    val stealthMode: StateFlow<StealthMode> = _stealthMode.asStateFlow()

    private val _lastStealthSummary = MutableStateFlow("")
    val lastStealthSummary: StateFlow<String> = _lastStealthSummary.asStateFlow()

    private val _appearance = MutableStateFlow(AppearanceMode.Dark)
    val appearance: StateFlow<AppearanceMode> = _appearance.asStateFlow()

    private val _sitePresetEnabled = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val sitePresetEnabled: StateFlow<Map<String, Boolean>> = _sitePresetEnabled.asStateFlow()

    // Custom domains the user has added beyond the fixed preset list.
    private val _customSites = MutableStateFlow<List<String>>(emptyList())
    val customSites: StateFlow<List<String>> = _customSites.asStateFlow()

    private val _connectedSeconds = MutableStateFlow(0)
    val connectedSeconds: StateFlow<Int> = _connectedSeconds.asStateFlow()

    /**
     * Byte counters are Long because an Int would overflow past about 2 GiB, which a long session
     * can reach.
     */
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

    /**
     * Pairs and Triples here stay null until a server check writes them. A null value means there
     * is nothing to show.
     */
    private val _serverCheckProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    val serverCheckProgress: StateFlow<Pair<Int, Int>?> = _serverCheckProgress.asStateFlow()

    private val _serverCheckEtaSec = MutableStateFlow<Int?>(null)
    val serverCheckEtaSec: StateFlow<Int?> = _serverCheckEtaSec.asStateFlow()

    private val _serverCheckSummary = MutableStateFlow<Pair<Int, Int>?>(null)
    val serverCheckSummary: StateFlow<Pair<Int, Int>?> = _serverCheckSummary.asStateFlow()

    private val _serverCheckStopped = MutableStateFlow<Triple<Int, Int, Int>?>(null)
    val serverCheckStopped: StateFlow<Triple<Int, Int, Int>?> = _serverCheckStopped.asStateFlow()

    /**
     * Typed as a read-only Set even though it starts as a mutable one. Changes go through
     * reassigning this var, not through this reference.
     */
    private var stoppedCheckIds: Set<String> = mutableSetOf()

    private var locationsBeforeWipe: List<VPNLocation>? = null

    private val _showNoSubscriptionAlert = MutableStateFlow(false)
    val showNoSubscriptionAlert: StateFlow<Boolean> = _showNoSubscriptionAlert.asStateFlow()

    private val _deviceLoginWaiting = MutableStateFlow(false)
    val deviceLoginWaiting: StateFlow<Boolean> = _deviceLoginWaiting.asStateFlow()

    private val _deviceLoginSessionId = MutableStateFlow<String?>(null)
    val deviceLoginSessionId: StateFlow<String?> = _deviceLoginSessionId.asStateFlow()

    private var deviceLoginPollJob: Job? = null

    private val _supportMessages = MutableStateFlow<List<SupportMessage>>(MockData.messages)
    val supportMessages: StateFlow<List<SupportMessage>> = _supportMessages.asStateFlow()

    private val _supportSending = MutableStateFlow(false)
    val supportSending: StateFlow<Boolean> = _supportSending.asStateFlow()

    private val _supportError = MutableStateFlow<String?>(null)
    val supportError: StateFlow<String?> = _supportError.asStateFlow()

    private val _trafficAvailable = MutableStateFlow(false)
    val trafficAvailable: StateFlow<Boolean> = _trafficAvailable.asStateFlow()

    private val _nativeDevicesMode = MutableStateFlow(false)
    val nativeDevicesMode: StateFlow<Boolean> = _nativeDevicesMode.asStateFlow()

    private val _nativeDevices = MutableStateFlow(NativeDeviceList.empty())
    val nativeDevices: StateFlow<NativeDeviceList> = _nativeDevices.asStateFlow()

    private val _nativeDevicesError = MutableStateFlow<String?>(null)
    val nativeDevicesError: StateFlow<String?> = _nativeDevicesError.asStateFlow()

    private var vpnPermissionGate: VpnPermissionGate? = null

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var tunnel: TunnelController

    private val _privacyAcknowledged = MutableStateFlow(false)
    val privacyAcknowledged: StateFlow<Boolean> = _privacyAcknowledged.asStateFlow()

    /**
     * Both ids are null until assigned.
     */
    private var deviceId: String? = null
    private var clientId: String? = null

}
