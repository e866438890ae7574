package ru.dratalia.vpn.core.state

import android.app.Application
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.util.SubscriptionTokenParser

// This file is an excerpt of VpnAppState. It shows the token login flow: it normalizes the
// pasted token, binds the device, exchanges the token for auth data and loads the profile.
// Members used here but declared in other parts of the class:
//   val api: ApiClient
//   val hasActiveDrataLiaSubscription: Boolean
//   suspend fun saveAuth(revision: Long, tokens: AuthTokens, subscriptionToken: String, newSignIn: Boolean): Boolean
//   suspend fun refreshLocations()
//   suspend fun syncDeviceRegistry(): Boolean
//   suspend fun refreshAutoRenewStatus()
//   fun cancelDeviceLogin()
//   fun showToast(message: String)
class VpnAppState(application: Application) {

    private val storage = IdentityStorage(application)

    private var deviceId: String = ""

    // Увеличивается при каждом входе; результаты запросов с устаревшей ревизией отбрасываются.
    private var authRevision: Long = 0

    private val _phase = MutableStateFlow(AppPhase.BOOTING)
    private val _user = MutableStateFlow<UserProfile?>(null)
    private val _homeBanner = MutableStateFlow<PromoBanner?>(null)
    private val _lastError = MutableStateFlow<String?>(null)

    suspend fun loginWithToken(rawToken: String) {
        val token = SubscriptionTokenParser.normalize(rawToken)
        // Returns before cancelling device login or bumping the revision, so a rejected paste
        // leaves any login in progress untouched.
        if (SubscriptionTokenParser.looksTruncated(token)) {
            _lastError.value = "Токен обрезан. Вставьте полную ссылку из бота (весь UUID)."
            return
        }
        cancelDeviceLogin()
        // Each call takes a new revision, so results of an older, superseded login are dropped at
        // the revision checks below.
        val revision = ++authRevision
        try {
            // Reuses the cached id, otherwise takes it from storage and caches it.
            val did = deviceId.ifBlank { storage.ensureDeviceId() }.also { deviceId = it }
            val tokens = api.tokenLogin(token, did)
            if (!saveAuth(revision, tokens, token, newSignIn = true)) return
            val user = api.me()
            if (revision != authRevision) return
            _user.value = user
            syncDeviceRegistry()
            refreshLocations()
            refreshAutoRenewStatus()
            // The refresh calls suspend, so a newer login may have started meanwhile; only the
            // latest one switches to MAIN.
            if (revision != authRevision) return
            _lastError.value = null
            if (hasActiveDrataLiaSubscription) _homeBanner.value = null
            _phase.value = AppPhase.MAIN
            showToast("Вход выполнен")
        } catch (e: CancellationException) {
            throw e
        } catch (exc: ApiException) {
            // Errors from a superseded login are not shown.
            if (revision != authRevision) return
            _lastError.value = when (exc.code) {
                404 -> "Token не найден. Проверьте ссылку в @example_helper или купите подписку."
                403 -> "Подписка истекла"
                else -> exc.message
            }
        } catch (exc: Exception) {
            if (revision != authRevision) return
            _lastError.value = exc.message
        }
    }
}
