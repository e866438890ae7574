package ru.dratalia.vpn.core.state

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import ru.dratalia.vpn.core.analytics.AnalyticsEvent
import ru.dratalia.vpn.core.analytics.AppAnalytics
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.model.UserProfile

// Confirming a payment against the server, routing payment and auth deep links,
// and cancelling device login.
// Members used here and declared elsewhere in the class:
//   fun getApi(): ApiClient
//   suspend fun restoreAccountProfile(): Boolean
//   suspend fun startDeviceLogin(language: String = "ru"): String
//   private suspend fun pollDeviceLoginOnce(sessionId: String): Boolean
//   fun showToast(message: String)
class VpnAppState {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val _user = MutableStateFlow<UserProfile?>(null)
    private var pendingPurchasePlan: PaymentPlan? = null
    private var deviceLoginPollJob: Job? = null
    private var deviceLoginGeneration: Long = 0L
    internal val _lastError = MutableStateFlow<String?>(null)
    private val _deviceLoginWaiting = MutableStateFlow(false)
    private val _deviceLoginSessionId = MutableStateFlow<String?>(null)
    private val _homeBanner = MutableStateFlow<PromoBanner?>(null)

    suspend fun finalizePayment(paymentId: String): Boolean {
        if (_user.value == null && !restoreAccountProfile()) return false
        val expectedUser = _user.value?.userId ?: return false
        val expectedAuthRevision = authRevision
        try {
            val status = getApi().paymentStatus(paymentId)
            // If the user signed out or switched account during the request, the result belongs to
            // another session and is dropped.
            if (expectedAuthRevision != authRevision || _user.value?.userId != expectedUser) return false
            if (status.isSucceeded()) {
                // Wait for the paid subscription to show up in the profile
                val entitlementReady = withTimeoutOrNull(20_000L) {
                    // Polls the profile every 2 s for at most 20 s, about ten tries, and stops
                    // early once the auth revision changes.
                    while (expectedAuthRevision == authRevision) {
                        if (_user.value?.userId != expectedUser) return@withTimeoutOrNull false
                        val user = getApi().me()
                        if (expectedAuthRevision != authRevision) return@withTimeoutOrNull false
                        _user.value = user
                        // A positive expiry is taken as the paid subscription being visible.
                        if (user.expiresAt > 0) return@withTimeoutOrNull true
                        delay(2_000L)
                    }
                    false
                } == true
                if (expectedAuthRevision != authRevision || _user.value?.userId != expectedUser) return false
                if (entitlementReady) { _homeBanner.value = null }
                // The price is sent in kopecks, e.g. 299 RUB becomes 29900.
                pendingPurchasePlan?.let { plan ->
                    AppAnalytics.log(AnalyticsEvent.Purchase((plan.priceRub * 100L), "RUB", plan.id.lowercase(), plan.months, paymentId))
                }
                // Cleared even when access is not ready yet, so the purchase is logged only once.
                pendingPurchasePlan = null
                showToast(if (entitlementReady) "Подписка активирована" else "Оплата подтверждена. Доступ ещё готовится — обновите подписку через несколько секунд")
                return entitlementReady
            }
            showToast(if (status.status == "pending") "Оплата ещё обрабатывается…" else "Статус: ${status.status}")
            return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors from a session that has since changed are not shown to the new one.
            if (expectedAuthRevision != authRevision || _user.value?.userId != expectedUser) return false
            _lastError.value = e.message
            showToast("Не удалось проверить оплату")
            return false
        }
    }
    internal var authRevision: Long = 0

    private var deviceLoginPollSecret: String? = null

    fun handlePaymentDeepLink(url: String) {
        if (!url.startsWith("proon://") && !url.startsWith("dratalia://")) return
        // Auth links also carry query parameters, so they are routed before payment_id is parsed.
        if (url.contains("auth/done") || url.contains("session_id=")) {
            handleAuthDeepLink(url)
            return
        }
        val paymentId = Regex("payment_id=([^&]+)").find(url)?.groupValues?.getOrNull(1) ?: return
        scope.launch { finalizePayment(paymentId) }
    }

    fun handleAuthDeepLink(url: String) {
        val activeSessionId = _deviceLoginSessionId.value ?: return
        val returnedSessionId = Regex("session_id=([^&]+)").find(url)?.groupValues?.getOrNull(1)
        // A link for another session is ignored; without session_id the active session is polled.
        if (returnedSessionId != null && returnedSessionId != activeSessionId) return
        scope.launch { pollDeviceLoginOnce(returnedSessionId ?: activeSessionId) }
    }

    fun cancelDeviceLogin() {
        // Bumping the generation marks the earlier login attempt as outdated.
        deviceLoginGeneration++
        deviceLoginPollJob?.cancel()
        deviceLoginPollJob = null
        _deviceLoginWaiting.value = false
        _deviceLoginSessionId.value = null
        deviceLoginPollSecret = null
    }
}
