package ru.dratalia.vpn.core.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.api.NativeDevicesException
import ru.dratalia.vpn.core.model.AuthTokens
import ru.dratalia.vpn.core.model.NativeDevice
import ru.dratalia.vpn.core.model.NativeDeviceList
import ru.dratalia.vpn.core.model.VPNConfig
import ru.dratalia.vpn.core.storage.IdentityStorage

class VpnAppState {

    private val storage: IdentityStorage

    private var authRevision = 0L
    private val authWriteMutex = Mutex()
    private val accountRecoveryMutex = Mutex()

    private val _nativeDevices = MutableStateFlow<NativeDeviceList?>(null)

    private val _nativeDevicesError = MutableStateFlow<String?>(null)
    @Volatile
    private var nativeDevicesPausedUntilMs = 0L

    suspend fun unbindNativeDevice(device: NativeDevice) {
        if (nativeDevicesPaused) {
            _nativeDevicesError.value = NativeDevicesException.RateLimited().message
            return
        }
        val url = nativeFeedUrl() ?: return
        try {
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
            _nativeDevicesError.value = gone.message
            // The list is stale when the device is gone, so it is reloaded.
            refreshNativeDevices()
        } catch (limited: NativeDevicesException.RateLimited) {
            // Pause native device requests for 30 seconds after a rate limit.
            nativeDevicesPausedUntilMs = System.currentTimeMillis() + 30_000
            _nativeDevicesError.value = limited.message
        } catch (error: Exception) {
            // Errors that are not NativeDevicesException show the generic Unavailable message.
            _nativeDevicesError.value =
                (error as? NativeDevicesException)?.message ?: NativeDevicesException.Unavailable().message
        }
    }

    private suspend fun saveAuth(
        revision: Long,
        tokens: AuthTokens,
        subscriptionToken: String? = null,
        newSignIn: Boolean = false,
    ): Boolean = authWriteMutex.withLock {
        // A caller whose revision is stale loses to a newer auth write and gets false. Nothing is
        // saved in that case.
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
        // Returns whether this save is still the current auth state, not only whether the tokens
        // were written.
        revision == authRevision
    }

    private suspend fun nativeConfig(): VPNConfig? {
        // The token is captured before the request so a later refresh can tell whether it was
        // already replaced. With no token at the start, no refresh is tried.
        val token = storage.getAccessToken()
        return recoverAuthenticatedProfile(
            authenticatedProfile = {
                requireNotNull(api.getNativeConfig(storage.ensureDeviceId(), storage.getAccessToken()))
            },
            isUnauthorized = { it is ApiException && it.code == 401 },
            refreshAccessIfRejected = {
                refreshAccessAfterUnauthorized(token ?: return@recoverAuthenticatedProfile false)
            },
        )
    }

    private suspend fun refreshAccessAfterUnauthorized(stale: String): Boolean =
        accountRecoveryMutex.withLock {
            val current = storage.getAccessToken()
            // A changed access token means another caller already refreshed after this rejection.
            // Returning true retries with that token instead of refreshing twice.
            if (current != null && current != stale) return@withLock true
            val refreshToken = storage.getRefreshToken() ?: return@withLock false
            saveAuth(authRevision, api.refresh(refreshToken))
        }

}
