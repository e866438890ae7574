package ru.dratalia.vpn.core.state

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.analytics.AnalyticsEvent
import ru.dratalia.vpn.core.analytics.AppAnalytics
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.tunnel.DrataLiaVpnService
import ru.dratalia.vpn.core.tunnel.TunnelController
import ru.dratalia.vpn.core.util.EmailAuthErrorMessage
import ru.dratalia.vpn.core.util.NetworkAvailability

class VpnAppState(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val storage: IdentityStorage,
    private var tunnel: TunnelController,
    useMockApi: Boolean,
) {
    var useMockApi: Boolean = useMockApi
        private set
    private val _phase = MutableStateFlow(AppPhase.WELCOME)
    /**
     * Each confirmEmailCode call increments this. An attempt compares its own copy after every
     * suspension point.
     */
    private var authRevision = 0L
    private val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)
    private val _user = MutableStateFlow(UserProfile(displayName = BuildConfig.TEST_USER_NAME, balanceRub = 0))
    private val _connectedSeconds = MutableStateFlow(0)
    private val _uploadBytes = MutableStateFlow(0L)
    private val _downloadBytes = MutableStateFlow(0L)
    private val _lastError = MutableStateFlow<String?>(null)
    private val _trafficAvailable = MutableStateFlow(false)
    private val _networkLost = MutableStateFlow(false)
    private var trafficJob: Job? = null

    /**
     * This applies only to the real tunnel. If the service stopped while the state still says
     * Connected, the counters are cleared so a stale session isn't shown.
     */
    fun reconcileExternalTunnelState() {
        if (!useMockApi && !DrataLiaVpnService.isTunnelRunning() && _connectionState.value is VPNConnectionState.Connected) {
            // When called from the traffic loop, this cancels that same loop. The state change
            // below also ends its while condition.
            trafficJob?.cancel()
            _connectionState.value = VPNConnectionState.Disconnected
            _connectedSeconds.value = 0
            _uploadBytes.value = 0
            _trafficAvailable.value = false
            _downloadBytes.value = 0
        }
    }

    private fun startTrafficTimer() {
        trafficJob?.cancel()
        trafficJob = scope.launch {
            try {
                // Polls once a second. In mock mode nothing is read, and the loop only waits until
                // the state leaves Connected.
                while (isActive && _connectionState.value is VPNConnectionState.Connected) {
                    if (!useMockApi) {
                        val underlyingNetworkAvailable = NetworkAvailability.isUnderlyingInternetAvailable(appContext)
                        _networkLost.value = !underlyingNetworkAvailable
                        reconcileExternalTunnelState()
                        _connectedSeconds.value = DrataLiaVpnService.getConnectedSeconds()
                        val snapshot = DrataLiaVpnService.trafficSnapshot()
                        // A null snapshot keeps the last byte counts but marks them unavailable.
                        _trafficAvailable.value = snapshot != null
                        if (snapshot != null) {
                            _uploadBytes.value = snapshot.upload
                            _downloadBytes.value = snapshot.download
                        }
                    }
                    kotlinx.coroutines.delay(1_000)
                }
            } finally {
                // This also runs on cancellation, so a stopped timer never leaves the network-lost
                // flag set.
                _networkLost.value = false
            }
        }
    }

    val isRealCoreAvailable: Boolean get() = tunnel.isRealCoreAvailable

    suspend fun requestEmailCode(email: String): Boolean = try {
        api.requestEmailCode(email.trim())
        _lastError.value = null
        true
    } catch (error: Exception) {
        _lastError.value = EmailAuthErrorMessage.humanize(error.message)
        false
    }

    suspend fun confirmEmailCode(email: String, code: String): Boolean {
        cancelDeviceLogin()
        // Results of a sign-in attempt superseded by a newer one are dropped.
        val revision = ++authRevision
        return try {
            val tokens = api.confirmEmailCode(email.trim(), code.trim(), storage.ensureDeviceId())
            if (!saveAuth(revision, tokens, allowDuringSetupError = true)) {
                false
            } else {
                AppAnalytics.log(
                    if (tokens.accountCreated == true) AnalyticsEvent.SignUp(AnalyticsEvent.Method.EMAIL)
                    else AnalyticsEvent.Login(AnalyticsEvent.Method.EMAIL),
                )
                val profile = api.me()
                // api.me() suspends, so a newer attempt may have started meanwhile.
                if (revision != authRevision) false
                else {
                    _user.value = profile
                    _lastError.value = null
                    refreshPaymentPolicy()
                    refreshLocations()
                    // The refreshes can also suspend, so the check is repeated before switching to
                    // MAIN.
                    if (revision != authRevision) false
                    else {
                        _phase.value = AppPhase.MAIN
                        showToast("Вход выполнен")
                        true
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a failed sign-in.
            throw error
        } catch (error: Exception) {
            // A superseded attempt must not overwrite the error shown for the current one.
            if (revision == authRevision) {
                _lastError.value = EmailAuthErrorMessage.humanize(error.message)
            }
            false
        }
    }

}
