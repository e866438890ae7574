package ru.dratalia.vpn.core.state

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.api.ClientMeta
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.AuthTokens
import ru.dratalia.vpn.core.model.DeviceLoginPollResult
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.storage.IdentityStorage

class VpnAppState(private val storage: IdentityStorage) {
    /**
     * SupervisorJob keeps one failed job from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _phase = MutableStateFlow(AppPhase.BOOTSTRAPPING)

    private val _user = MutableStateFlow<UserProfile?>(null)

    private val _lastError = MutableStateFlow<String?>(null)

    private val _deviceLoginWaiting = MutableStateFlow(false)

    private val _deviceLoginSessionId = MutableStateFlow<String?>(null)

    private var deviceId: String = ""

    private var authRevision = 0L
    private var deviceLoginGeneration = 0L

    private var deviceLoginPollJob: Job? = null
    private var deviceLoginPollSecret: String? = null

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
                deviceName = ClientMeta.deviceName,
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
        // Only one polling loop runs at a time.
        deviceLoginPollJob?.cancel()
        deviceLoginPollJob = scope.launch {
            // Polls at most 150 times, 2000 ms apart, so a login waits about 5 minutes before
            // timing out.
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
            // Without a secret yet, keep polling instead of stopping.
            val pollSecret = deviceLoginPollSecret ?: return false
            val result = api.pollDeviceLoginSession(sessionId, pollSecret)
            // The session or secret may have changed while the request was in flight; a stale
            // result is dropped and the loop keeps running until the waiting flag is cleared.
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
            // Poll errors are recorded but don't stop polling; the next attempt runs after the
            // delay.
            _lastError.value = error.message
            false
        }
    }

    private suspend fun applyDeviceLoginTokens(poll: DeviceLoginPollResult) {
        val access = poll.accessToken ?: return
        val refresh = poll.refreshToken ?: return

        // Bumping the revision first makes any older login attempt or token apply that is still
        // suspended discard its results.
        val revision = authRevision + 1
        authRevision = revision
        if (!saveAuth(revision, AuthTokens(access, refresh), poll.subscriptionToken, true)) return

        val profile = poll.user ?: api.me()
        // Each check after a suspension stops here if another auth change happened meanwhile, so
        // older results never overwrite newer state.
        if (revision != authRevision) return
        _user.value = profile
        // A failed device registry sync does not block sign-in.
        runCatching { syncDeviceRegistry() }
        refreshLocations()
        if (revision != authRevision) return
        storage.setOnboardingDone(true)
        if (revision != authRevision) return
        cancelDeviceLogin()
        _lastError.value = null
        _phase.value = AppPhase.MAIN
        showToast("Вход выполнен")
    }

}
