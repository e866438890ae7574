package ru.dratalia.vpn.core.state

import android.content.Context
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.api.ApiClient
import ru.dratalia.vpn.core.api.RealApiClient
import ru.dratalia.vpn.core.mock.MockApiClient
import ru.dratalia.vpn.core.model.AppConfig
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.AppTab
import ru.dratalia.vpn.core.model.AppearanceMode
import ru.dratalia.vpn.core.model.NativeDeviceList
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.PaymentPolicy
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.model.RoutingMode
import ru.dratalia.vpn.core.model.SitePresetCatalog
import ru.dratalia.vpn.core.model.StealthMode
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.SupportMessage
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.tunnel.AndroidVpnTunnelController
import ru.dratalia.vpn.core.tunnel.TunnelController
import ru.dratalia.vpn.core.tunnel.VpnPermissionGate
import ru.dratalia.vpn.core.util.RegionRiskDetector
import ru.dratalia.vpn.core.util.SingBoxRouting
import ru.dratalia.vpn.core.util.SubscriptionAccessPolicy

/**
 * Holds app-wide state as StateFlows. Most of them are lateinit, so reading any before it is
 * assigned throws UninitializedPropertyAccessException.
 */
class VpnAppState(
    private val context: Context,
    storage: IdentityStorage,
    useMock: Boolean = false,
    harness: ScreenshotHarness? = null,
    allowNative: Boolean = true,
) {
    private lateinit var realApi: RealApiClient
    private lateinit var mockApi: MockApiClient

    /**
     * Picks the client on every access, so a change to useMockApi takes effect at once. Both
     * clients must be assigned before the first read.
     */
    internal val api: ApiClient
        get() = if (useMockApi) mockApi else realApi

    /**
     * The constructor value is stored without running this setter. Any later assignment, even to
     * the same value, launches a fresh bootstrap(), so scope must already be assigned.
     */
    var useMockApi: Boolean = useMock
        set(value) {
            field = value
            scope.launch { bootstrap() }
        }

    internal lateinit var tunnel: TunnelController
    lateinit var vpnPermissionGate: VpnPermissionGate
    private var nativeAccessExpiresAt: String? = null
    private lateinit var scope: CoroutineScope

    var clientId: String? = null
        private set
    var deviceId: String? = null
        private set

    // --- Flows ---

    lateinit var phase: StateFlow<AppPhase>
        private set
    private lateinit var _selectedTab: MutableStateFlow<AppTab>
    lateinit var selectedTab: StateFlow<AppTab>
        private set
    lateinit var connectionState: StateFlow<VPNConnectionState>
        private set
    lateinit var networkLost: StateFlow<Boolean>
        private set

    internal lateinit var _user: MutableStateFlow<UserProfile?>
        private set
    lateinit var user: StateFlow<UserProfile?>
        private set
    lateinit var accountRestoring: StateFlow<Boolean>
        private set
    lateinit var appConfig: StateFlow<AppConfig?>
        private set
    lateinit var homeBanner: StateFlow<PromoBanner?>
        private set

    internal lateinit var _locations: MutableStateFlow<List<VPNLocation>>
        private set
    lateinit var locations: StateFlow<List<VPNLocation>>
        private set
    lateinit var selectedLocation: StateFlow<VPNLocation?>
        private set
    lateinit var usesAutoRegion: StateFlow<Boolean>
        private set

    lateinit var plans: StateFlow<List<PaymentPlan>>
        private set
    lateinit var paymentPolicy: StateFlow<PaymentPolicy?>
        private set
    lateinit var devices: StateFlow<List<SubscriptionDevice>>
        private set

    private lateinit var _routingMode: MutableStateFlow<RoutingMode>
    lateinit var routingMode: StateFlow<RoutingMode>
        private set
    private lateinit var _stealthMode: MutableStateFlow<StealthMode>
    lateinit var stealthMode: StateFlow<StealthMode>
        private set
    lateinit var lastStealthSummary: StateFlow<String?>
        private set
    lateinit var appearance: StateFlow<AppearanceMode>
        private set
    private lateinit var _sitePresetEnabled: MutableStateFlow<Map<String, Boolean>>
    lateinit var sitePresetEnabled: StateFlow<Map<String, Boolean>>
        private set
    private lateinit var _customSites: MutableStateFlow<List<String>>
    lateinit var customSites: StateFlow<List<String>>
        private set

    lateinit var connectedSeconds: StateFlow<Int>
        private set
    lateinit var uploadBytes: StateFlow<Long>
        private set
    lateinit var downloadBytes: StateFlow<Long>
        private set
    lateinit var lastError: StateFlow<String?>
        private set
    lateinit var toastMessage: StateFlow<String?>
        private set
    lateinit var autoRenewOn: StateFlow<Boolean>
        private set
    lateinit var autoRenewMessage: StateFlow<String?>
        private set
    lateinit var autoRenewBusy: StateFlow<Boolean>
        private set
    lateinit var isRefreshingSubscription: StateFlow<Boolean>
        private set
    lateinit var isPingingServers: StateFlow<Boolean>
        private set
    lateinit var serverCheckProgress: StateFlow<Pair<Int, Int>?>
        private set
    lateinit var serverCheckEtaSec: StateFlow<Int?>
        private set
    lateinit var serverCheckSummary: StateFlow<Pair<Int, Int>?>
        private set
    lateinit var serverCheckStopped: StateFlow<Triple<Int, Int, Int>?>
        private set
    lateinit var showNoSubscriptionAlert: StateFlow<Boolean>
        private set
    lateinit var deviceLoginWaiting: StateFlow<Boolean>
        private set
    lateinit var deviceLoginSessionId: StateFlow<String?>
        private set

    lateinit var supportMessages: StateFlow<List<SupportMessage>>
        private set
    lateinit var supportSending: StateFlow<Boolean>
        private set
    lateinit var supportError: StateFlow<String?>
        private set

    lateinit var trafficAvailable: StateFlow<Boolean>
        private set

    lateinit var privacyAcknowledged: StateFlow<Boolean>
        private set

    lateinit var nativeDevicesMode: StateFlow<Boolean>
        private set

    /**
     * Wall-clock deadline in milliseconds. A value of 0 or any past time means not paused.
     */
    @Volatile
    private var nativeDevicesPausedUntilMs: Long = 0L
    val nativeDevicesPaused: Boolean
        get() = nativeDevicesPausedUntilMs > System.currentTimeMillis()
    lateinit var nativeDevices: StateFlow<NativeDeviceList?>
        private set
    lateinit var nativeDevicesError: StateFlow<String?>
        private set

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
                // Always appended, whatever the toggles, so the list reaching normalization is
                // never empty.
                add("gstatic.com")
            }
            return SingBoxRouting.normalizeSuffixes(domains)
        }

    val hasActiveDrataLiaSubscription: Boolean
        get() {
            // Without a loaded profile there is never access.
            val u = _user.value ?: return false
            // An expiry string that fails to parse is passed as null. The presence of any location
            // is also passed as an input.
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
            // The native expiry is shown only when the API reports no active subscription.
            // Otherwise the API value is returned even if it is null.
            if (!apiActive && nativeAccessExpiresAt != null) {
                return nativeAccessExpiresAt
            }
            return apiExpiry
        }

    /** Подтверждает доступ через нативную выдачу, если API не сообщает об активной подписке. */
    internal suspend fun confirmNativeAccess(): Boolean {
        // Steps run in order. Each one that fails returns false before any registry sync happens.
        if (hasActiveDrataLiaSubscription) return true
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
     * Tries each pattern in turn, treating values without an offset as UTC. It then tries an ISO
     * string with an offset, and finally the first 19 characters as a local UTC date-time. Returns
     * null if every attempt fails.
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
                // A new formatter is created on each attempt because SimpleDateFormat keeps
                // mutable state.
                val fmt = SimpleDateFormat(pattern, Locale.US)
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                raw.take(pattern.replace("'T'", "T").length.coerceAtMost(raw.length))
                // The parse(String) overload reads from the start and ignores trailing characters,
                // so a longer string can still match a shorter pattern.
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
                // With 3 sites enabled the result is the title followed by " · 3". With none, only
                // the title is shown.
                if (n == 0) RoutingMode.SITES.title else "${RoutingMode.SITES.title} · $n"
            }
        }

    val stealthModeSummary: String
        get() {
            // Under native delivery the chosen stealth mode is not reflected in the summary.
            if (api.usesNativeDelivery) {
                return "Защита по профилю сервера"
            }
            val sel = _stealthMode.value
            val resolved = RegionRiskDetector.resolvedStealth(sel)
            // Only AUTO shows the resolved mode and the region line. Explicit modes show their own
            // title.
            return if (sel == StealthMode.AUTO) {
                "${StealthMode.AUTO.title} · ${resolved.title} · ${RegionRiskDetector.summaryLine}"
            } else sel.title
        }

    fun selectTab(tab: AppTab) { _selectedTab.value = tab }

    fun attachVpnPermission(gate: VpnPermissionGate) {
        // The gate is always stored, but the tunnel is replaced only when the mock API is off. In
        // mock mode the existing tunnel stays.
        vpnPermissionGate = gate
        if (!useMockApi) {
            tunnel = AndroidVpnTunnelController(context, gate)
        }
    }

}
