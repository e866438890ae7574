package ru.dratalia.vpn.core.state

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.storage.IdentityStorage

@Singleton
class VpnAppState @Inject constructor(
    private val storage: IdentityStorage
) {
    private val _user = MutableStateFlow<UserProfile?>(null)
    val user: StateFlow<UserProfile?> = _user.asStateFlow()

    private val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val _isExitingApp = MutableStateFlow(false)
    val isExitingApp: StateFlow<Boolean> = _isExitingApp.asStateFlow()

    private val accountRecoveryMutex = Mutex()
    private var authRevision = 0L

    fun beginAppExit() {
        _isExitingApp.value = true
        _lastError.value = null
    }

    /**
     * The mutex keeps two restores from running at once, so their token refreshes cannot
     * interleave.
     */
    suspend fun restoreAccountProfile(): Boolean = accountRecoveryMutex.withLock {
        // Captured up front so that a sign-in change during the suspending calls below makes this
        // restore's result stale.
        val revision = authRevision
        // Shared with refreshCredentials, which may replace the access token held here.
        val accessToken = Ref.ObjectRef<String>()
        accessToken.element = storage.getAccessToken()
        if (accessToken.element == null) {
            // With neither token stored there is nothing to restore from, so this returns false
            // and leaves user and lastError unchanged.
            if (storage.getRefreshToken() == null) return@withLock false
        }

        try {
            if (accessToken.element == null) {
                if (!refreshCredentials(revision, accessToken)) return@withLock false
            }

            val profile = recoverAuthenticatedProfile(
                fetchProfile = {
                    apiClient.getProfile(storage.getAccessToken() ?: return@recoverAuthenticatedProfile null)
                },
                isAuthExpired = { it is ApiException && it.code == 401 },
                refreshProfile = { isCurrent(revision, accessToken) && refreshCredentials(revision, accessToken) },
            )

            // A stale restore never overwrites user, even when the fetch succeeded.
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
            // Errors from a stale restore are dropped and not shown over the newer state.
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

}
