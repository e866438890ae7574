package ru.dratalia.vpn.core.state

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import ru.dratalia.vpn.core.analytics.AnalyticsEvent
import ru.dratalia.vpn.core.analytics.AppAnalytics
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.util.ConnectFailureMessage

class VpnAppState {
    suspend fun connect(needsNativeProof: Boolean) {
        try {
            // A failed native check ends in Disconnected rather than Error, and clears any earlier
            // error, so only the no-subscription alert is shown.
            if (needsNativeProof && !confirmNativeAccess()) {
                _connectionState.value = VPNConnectionState.Disconnected
                _lastError.value = null
                showToast("У вас нет подписки")
                _showNoSubscriptionAlert.value = true
                return
            }

            val targetAuto = _usesAutoRegion.value
            if (targetAuto) {
                _selectedLocation.value = bestLocationForCurrentRegion(_locations.value)
                storage.setSelectedLocationId(_selectedLocation.value?.id)
            }
            if (storage.getAccessToken() == null) {
                _connectionState.value = VPNConnectionState.Error("Войдите по токену подписки, чтобы подключить VPN")
                showToast("Нужен вход по токену")
                return
            }

            if (!syncDeviceRegistry()) {
                // Prefers the message that syncDeviceRegistry left in _lastError and falls back to
                // a generic one.
                throw ApiException(_lastError.value ?: "Не удалось проверить подписку")
            }

            // Auto region with native delivery gets one attempt; otherwise one per known location,
            // and at least one when the list is empty.
            val attempts = if (_usesAutoRegion.value && api.usesNativeDelivery) 1 else _locations.value.size.coerceAtLeast(1)
            var failedLocationId: String? = null
            var remaining = attempts
            while (remaining-- > 0) {
                prepareTunnelWithStealth(true)
                tunnel.start()
                val latency = if (_usesAutoRegion.value && api.usesNativeDelivery) {
                    // A null result, including one from the 22-second timeout, skips traffic
                    // verification and counts as a failed attempt.
                    withTimeoutOrNull(22000) { healthyRoute() }?.let { verifySelectedVpnTraffic() }
                } else {
                    verifySelectedVpnTraffic()
                }
                if (latency != null) {
                    applyVerifiedPing(latency, "up")
                    _connectionState.value = VPNConnectionState.Connected
                    AppAnalytics.logOnce(AnalyticsEvent.TutorialComplete, "tutorial_complete")
                    startTrafficTimer()
                    return
                }
                failedLocationId = _selectedLocation.value?.id
                applyVerifiedPing(null, "unreachable")
                // Stopped before the next start so each attempt begins without a running tunnel.
                tunnel.stop()
                // In auto mode, fail over to the next location; otherwise give up.
                val next = if (_usesAutoRegion.value) failedLocationId?.let(::nextFailoverLocation) else null
                if (next == null) break
                _selectedLocation.value = next
                storage.setUsesAutoRegion(true)
                storage.setSelectedLocationId(next.id)
                showToast("Авто: пробуем ${next.displayTitle}")
                delay(350)
            }
            // Reached when attempts run out or no failover location is left; the generic catch
            // below reports it.
            throw IllegalStateException(ConnectFailureMessage.forAttempt(_usesAutoRegion.value))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: ApiException) {
            tunnel.stop()
            val rawMessage = ConnectFailureMessage.humanize(error.message).ifBlank { "Ошибка подключения" }
            val message = connectFailureText(rawMessage)
            _connectionState.value = VPNConnectionState.Error(message)
            showToast(message)
        } catch (error: Exception) {
            tunnel.stop()
            val rawMessage = ConnectFailureMessage.humanize(error.message).ifBlank { "Ошибка подключения" }
            val message = connectFailureText(rawMessage)
            _connectionState.value = VPNConnectionState.Error(message)
            showToast(message)
        }
    }
}
