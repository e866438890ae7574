package ru.dratalia.vpn.core.state

import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.util.NetworkAvailability

class VpnAppState(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val storage = IdentityStorage(context)
    private var useMockApi = false

    private var accountRecoveryJob: Job? = null
    private var bootstrapFinished = false
    internal var authRevision: Long = 0L

    private val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)

    private val _user = MutableStateFlow<UserProfile?>(null)

    private val _homeBanner = MutableStateFlow<PromoBanner?>(null)

    private val _locations = MutableStateFlow<List<VPNLocation>>(emptyList())

    private val _selectedLocation = MutableStateFlow<VPNLocation?>(null)

    private val _lastError = MutableStateFlow<String?>(null)

    // Last non-empty location list, kept after the list is cleared on an error.
    private var locationsBeforeWipe: List<VPNLocation> = emptyList()

    // Exchanges the stored refresh token for new tokens while the auth revision is still current.
    internal suspend fun refreshCredentials(expectedRevision: Long, callVersion: Ref.ObjectRef<String>): Boolean {
        val refreshToken = storage.getRefreshToken() ?: return false
        // Auth may change while a call is suspended, so currency is rechecked after each await and
        // stale tokens are dropped.
        if (!isCurrent(expectedRevision, callVersion)) return false
        val tokens = api.refresh(refreshToken)
        if (!isCurrent(expectedRevision, callVersion)) return false
        if (!saveAuth(expectedRevision, tokens)) return false
        // Later checks compare against the new access token, so this must follow a successful
        // save.
        callVersion.element = tokens.accessToken
        return isCurrent(expectedRevision, callVersion)
    }

    fun onForeground() {
        reconcileExternalTunnelState()
        if (!useMockApi && isStaleNoInternetError(
                _connectionState.value,
                NetworkAvailability.isUnderlyingInternetAvailable(context),
            )
        ) {
            _connectionState.value = VPNConnectionState.Disconnected
        }
        // Runs only after bootstrap, and never while a previous recovery job is still active.
        if (bootstrapFinished && accountRecoveryJob?.isActive != true) {
            accountRecoveryJob = scope.launch {
                val prevUser = _user.value
                if (!restoreAccountProfile()) {
                    return@launch
                }
                val cur = _user.value
                // A change of user, subscription flag or expiry reloads locations.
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
        if (api.usesNativeDelivery) {
            if (_user.value == null) return
            val expectedRevision = authRevision
            try {
                val happ = loadHappFeedLocations().orEmpty()
                // A result loaded under an older auth revision is discarded rather than shown for
                // another account.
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
                // The list is saved before clearing so reachability can be restored on the next
                // successful load.
                if (_locations.value.isNotEmpty()) {
                    locationsBeforeWipe = _locations.value
                }
                _locations.value = emptyList()
                _selectedLocation.value = null
                _lastError.value = e.message
            }
            return
        }

        // Any failure here is ignored and the feed is tried instead.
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
        // After a wipe the current list is empty, so the saved list supplies the previous
        // statuses.
        val current = _locations.value.ifEmpty { locationsBeforeWipe }.associateBy { it.id }
        return incoming.map { location ->
            var candidate = location
            val apiStatus = location.healthStatus?.lowercase().orEmpty()
            val previous = current[location.id]
            val previousStatus = previous?.healthStatus?.lowercase().orEmpty()
            // Order matters: an API down status wins over a previous up, a previous up with a ping
            // is kept, then a previous down is carried. For example, a stored "UP" with 40 ms and
            // an incoming null status gives 40 ms and "up".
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
}
