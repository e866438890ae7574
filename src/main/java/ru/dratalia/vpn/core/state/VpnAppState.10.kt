package ru.dratalia.vpn.core.state

import kotlinx.coroutines.flow.MutableStateFlow
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.util.ServerCheckPolicy

class VpnAppState {
    // Last-known server list and error surfaced to the UI.
    private val _locations = MutableStateFlow<List<VPNLocation>>(emptyList())
    private val _lastError = MutableStateFlow<String?>(null)

    // True while the restore+refresh pipeline is in flight.
    private val _isRefreshingSubscription = MutableStateFlow(false)

    /** Restores the account profile, then refreshes the server list and reports the result with a toast. */
    suspend fun refreshSubscription() {
        // A second call while a refresh is running returns at once, so overlapping triggers don't
        // start the pipeline twice.
        if (_isRefreshingSubscription.value) return
        _isRefreshingSubscription.value = true
        try {
            restoreAccountProfile()
            refreshLocations()
            val count = _locations.value.size
            if (count == 0) {
                // An empty list shows the last recorded error if there is one, else a generic "no
                // servers" message.
                showToast(_lastError.value ?: "Подписка: серверы не найдены")
            } else {
                showToast("Подписка обновлена · ${ServerCheckPolicy.serversRu(count)}")
            }
        } finally {
            _isRefreshingSubscription.value = false
        }
    }
}
