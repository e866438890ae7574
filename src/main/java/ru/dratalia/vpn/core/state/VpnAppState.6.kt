package ru.dratalia.vpn.core.state

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.dratalia.vpn.core.api.NativeDevicesException
import ru.dratalia.vpn.core.api.NativeSubscription
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.AppTab
import ru.dratalia.vpn.core.model.NativeDeviceList
import ru.dratalia.vpn.core.model.PaymentPolicy
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.storage.IdentityStorage

class VpnAppState(
    context: Context,
) {
    private val storage = IdentityStorage(context)

    private val _phase = MutableStateFlow<AppPhase>(AppPhase.LOADING)
    private val _selectedTab = MutableStateFlow(AppTab.HOME)
    private val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)

    private val _user = MutableStateFlow<UserProfile?>(null)

    private val _locations = MutableStateFlow<List<VPNLocation>>(emptyList())

    private val _paymentPolicy = MutableStateFlow<PaymentPolicy?>(null)
    val paymentPolicy: StateFlow<PaymentPolicy?> = _paymentPolicy

    private val _connectedSeconds = MutableStateFlow(0)
    private val _uploadBytes = MutableStateFlow(0L)
    private val _downloadBytes = MutableStateFlow(0L)

    private val _trafficAvailable = MutableStateFlow(false)

    private val _privacyAcknowledged = MutableStateFlow(false)

    /** Native clients installed (feed). */
    private val _nativeDevicesMode = MutableStateFlow(false)

    private val _nativeDevices = MutableStateFlow<NativeDeviceList?>(null)
    val nativeDevices: StateFlow<NativeDeviceList?> = _nativeDevices

    private val _nativeDevicesError = MutableStateFlow<String?>(null)

    @Volatile
    private var nativeDevicesPausedUntilMs: Long = 0L
    val nativeDevicesPaused: Boolean
        get() = System.currentTimeMillis() < nativeDevicesPausedUntilMs

    private val harness = ScreenshotHarness.fromIntent(context)

    private suspend fun applyScreenshotHarness() {
        val h = harness ?: return
        _privacyAcknowledged.value = true
        // The onboarding path returns before onboarding is stored as done.
        if (h.debugOnboarding) {
            _phase.value = AppPhase.ONBOARDING
            return
        }
        _phase.value = AppPhase.MAIN
        storage.setOnboardingDone(true)
        // Each fetch is wrapped in runCatching, so a failure leaves that value null instead of
        // aborting the harness.
        if (_user.value == null) {
            _user.value = runCatching { api.me() }.getOrNull()
            _paymentPolicy.value = runCatching { api.paymentPolicy() }.getOrNull()
            runCatching { syncDeviceRegistry() }
            if (_locations.value.isEmpty()) refreshLocations()
        }
        // A missing or unknown tab name falls back to HOME.
        _selectedTab.value =
            when (h.tab ?: "home") {
                "mode" -> AppTab.MODE
                "settings" -> AppTab.SETTINGS
                "support" -> AppTab.SUPPORT
                else -> AppTab.HOME
            }
        if (h.connected) {
            _connectionState.value = VPNConnectionState.Connected
            // 3723 s is 1 h 2 min 3 s; the byte counts below are 1.2 GiB down and 92 MiB up.
            _connectedSeconds.value = 3723
            _downloadBytes.value = 1288490189L
            _uploadBytes.value = 96468992L
            _trafficAvailable.value = true
        }
    }

    fun deviceCounterText(user: UserProfile): String =
        _nativeDevices.value?.counterText ?: "${user.deviceSlotsConnected}/${user.deviceSlotsLimit}"

    private suspend fun nativeFeedUrl(): String? {
        val cfg = runCatching { nativeConfig() }.getOrNull() ?: return null
        // subscriptionUrl is preferred over singboxUrl; either is used only if it is a feed URL.
        val sub = cfg.subscriptionUrl ?: cfg.singboxUrl ?: return null
        return sub.takeIf { url -> NativeSubscription.isFeedUrl(url) }
    }

    /**
     * Refreshes the list of installed native clients from the subscription feed.
     * @return whether native device mode is active.
     */
    suspend fun refreshNativeDevices(): Boolean {
        // While a rate-limit pause is running and native mode is already on, report the mode as
        // active without contacting the feed.
        if (nativeDevicesPaused && _nativeDevicesMode.value) return true
        val subUrl = nativeFeedUrl()
        if (subUrl == null) {
            _nativeDevicesMode.value = false
            _nativeDevices.value = null
            return false
        }
        return try {
            // Set before the request, so a failure other than NotOffered leaves the mode on.
            _nativeDevicesMode.value = true
            _nativeDevices.value = api.nativeDevices(subUrl, storage.ensureDeviceId())
            _nativeDevicesError.value = null
            true
        } catch (e: NativeDevicesException.NotOffered) {
            _nativeDevicesMode.value = false
            _nativeDevices.value = null
            false
        } catch (e: NativeDevicesException.RateLimited) {
            nativeDevicesPausedUntilMs = System.currentTimeMillis() + 30_000L
            _nativeDevicesError.value = e.message
            // On rate limit or other failure the mode flag is left as it was, so an earlier
            // successful refresh keeps native mode active.
            _nativeDevicesMode.value
        } catch (e: Exception) {
            // Errors that are not NativeDevicesException get the generic Unavailable message.
            val msg = (e as? NativeDevicesException)?.message
                ?: NativeDevicesException.Unavailable().message
            _nativeDevicesError.value = msg
            _nativeDevicesMode.value
        }
    }
}
