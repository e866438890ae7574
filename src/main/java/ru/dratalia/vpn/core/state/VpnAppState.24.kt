package ru.dratalia.vpn.core.state

import java.io.UnsupportedEncodingException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.api.ClientMeta
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.AuthTokens
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.TvPairingCreateResult
import ru.dratalia.vpn.core.model.TvPairingPollResult
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.util.TvPairingParser

// This excerpt holds one part of VpnAppState: toast and home banner helpers,
// and the steps of pairing a TV with an account (session creation, polling,
// applying the received auth and claiming a session by QR payload).
// Members used here but declared in other parts:
//   val api: ApiClient
//   val hasActiveDrataLiaSubscription: Boolean
//   private suspend fun saveAuth(revision: Long, tokens: AuthTokens, subscriptionToken: String?, newSignIn: Boolean): Boolean
//   suspend fun refreshLocations()
//   fun cancelDeviceLogin()
//   private suspend fun syncTvDeviceRegistry(): Boolean
class VpnAppState(
    private val storage: IdentityStorage,
    private val scope: CoroutineScope,
) {

    private val _phase = MutableStateFlow(AppPhase.LOADING)

    private val _user = MutableStateFlow<UserProfile?>(null)
    val user: StateFlow<UserProfile?> = _user.asStateFlow()
    private val _homeBanner = MutableStateFlow<PromoBanner?>(null)

    private val _devices = MutableStateFlow<List<SubscriptionDevice>>(emptyList())

    internal val _lastError = MutableStateFlow<String?>(null)

    private val _toastMessage = MutableStateFlow<String?>(null)

    private val _showNoSubscriptionAlert = MutableStateFlow(false)

    private lateinit var deviceId: String

    private var authRevision = 0L

    fun showToast(message: String) {
        _toastMessage.value = message
        scope.launch {
            delay(2000)
            // Only clears the toast if it still shows this message, so a newer toast keeps its
            // full 2000 ms.
            if (_toastMessage.value == message) {
                _toastMessage.value = null
            }
        }
    }

    fun dismissNoSubscriptionAlert() {
        _showNoSubscriptionAlert.value = false
    }

    fun dismissHomeBanner() {
        // The dismissal is persisted in the background. The banner is hidden in memory at once.
        scope.launch { storage.setHomeBannerDismissed(true) }
        _homeBanner.value = null
    }

    /** Создать сессию привязки TV на бэкенде. */
    suspend fun createTvPairingSession(displayName: String? = null): TvPairingCreateResult {
        return api.createTvPairingSession(
            deviceId = deviceId,
            displayName = displayName ?: ClientMeta.model,
            clientType = "android_tv",
            deviceType = "tv",
            device = "ProON VPN TV"
        )
    }

    /** Опросить статус привязки TV. */
    @Throws(UnsupportedEncodingException::class)
    suspend fun pollTvPairingSession(sessionId: String, pollSecret: String): TvPairingPollResult {
        return api.pollTvPairingSession(sessionId, pollSecret)
    }

    /** Сохранить полученный auth и перейти в основной экран. */
    suspend fun applyTvPairingAuth(result: TvPairingPollResult): Boolean {
        // If either token is missing, nothing is cancelled or saved.
        val accessToken = result.accessToken ?: return false
        val refreshToken = result.refreshToken ?: return false
        cancelDeviceLogin()
        // Each auth change bumps this revision. Checks after each suspension drop the result if
        // another sign-in or sign-out happened meanwhile, so a stale pairing never overwrites
        // newer state.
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
            // api.me() may suspend, so the revision is checked again before publishing the
            // profile.
            if (revision != authRevision) return false
            _user.value = profile
            syncTvDeviceRegistry()
            refreshLocations()
            // Both calls above suspend and their results are ignored; only the revision decides
            // whether to switch to the main screen.
            if (revision != authRevision) return false
            _lastError.value = null
            // The banner is cleared only for accounts with an active subscription.
            if (hasActiveDrataLiaSubscription) _homeBanner.value = null
            _phase.value = AppPhase.MAIN
            showToast("TV привязан")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure from an outdated attempt is silent and does not touch the error or toast.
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
        val sessionId = TvPairingParser.extractSessionId(rawPayload)
        // No session id could be parsed, so nothing is sent to the backend.
        if (sessionId == null) {
            showToast("Некорректный QR TV")
            return false
        }

        return try {
            val claimed = api.claimTvPairingSession(sessionId)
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

}
