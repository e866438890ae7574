package ru.dratalia.vpn.core.state

import kotlinx.coroutines.flow.MutableStateFlow
import ru.dratalia.vpn.core.model.CheckoutResult
import ru.dratalia.vpn.core.model.PayMethod
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.UserProfile

class VpnAppState {

    private val _user = MutableStateFlow<UserProfile?>(null)
    private val _plans = MutableStateFlow<List<PaymentPlan>>(emptyList())
    private val _devices = MutableStateFlow<List<SubscriptionDevice>>(emptyList())
    private val _autoRenewOn = MutableStateFlow(false)
    private val _autoRenewMessage = MutableStateFlow<String?>(null)
    private val _autoRenewBusy = MutableStateFlow(false)
    private var deviceId: String = ""
    private var clientId: String = ""
    private var authRevision: Long = 0L
    private var pendingPurchasePlan: PaymentPlan? = null

    suspend fun revokeDevice(registrySlotId: String) {
        val current = _devices.value
        val target = current.find { it.registrySlotId == registrySlotId }
        // && binds tighter than ||, so this is true when the matched entry carries this device's
        // non-blank id, or when the slot id itself equals it.
        val removingCurrentDevice =
            !target?.deviceId.isNullOrBlank() && target?.deviceId == deviceId ||
                registrySlotId == deviceId
        // The entry is removed before the call so the list updates at once, and the catch below
        // puts the old list back if the call fails.
        _devices.value = current.filterNot { it.registrySlotId == registrySlotId }
        try {
            getApi().revokeDevice(resolvedSubscriptionToken(), registrySlotId)
            refreshDevices()
            if (removingCurrentDevice) {
                // Removing this device's own slot unregisters it, so it is registered again.
                syncDeviceRegistry()
                showToast("Это устройство отключено — регистрируем снова")
            } else {
                showToast("Устройство отключено")
            }
        } catch (error: Exception) {
            _devices.value = current
            showToast(error.message?.ifBlank { null } ?: "Не удалось отключить устройство")
        }
    }

    suspend fun refreshDevices() {
        val revision = authRevision
        syncDeviceRegistry()
        // Results are dropped if the account changed while loading.
        if (revision != authRevision) return
        val items = runCatching {
            getApi().listDevices(resolvedSubscriptionToken())
        }.getOrElse { _devices.value }
        // Checked again because the account may change while the list is loading.
        if (revision != authRevision) return
        _devices.value = items
        restoreAccountProfile()
    }

    suspend fun startCheckout(
        planId: String,
        method: PayMethod,
        autoRenew: Boolean = true,
    ): CheckoutResult {
        // Stays null when planId is not among the loaded plans.
        pendingPurchasePlan = _plans.value.find { it.id == planId }
        return getApi().checkout(
            planId = planId,
            method = method,
            clientId = clientId,
            deviceId = deviceId,
            autoRenew = autoRenew,
        )
    }

    suspend fun refreshAutoRenewStatus() {
        if (_user.value == null) {
            _autoRenewOn.value = false
            _autoRenewMessage.value = null
            return
        }
        // A failed status call leaves the previous values unchanged.
        runCatching {
            getApi().autoRenewStatus(clientId)
        }.onSuccess { status ->
            _autoRenewOn.value = status.autoRenew
            _autoRenewMessage.value = status.message
        }
    }

    suspend fun cancelAutoRenew(): Boolean {
        // A second call while one is running returns false without a toast.
        if (_autoRenewBusy.value) return false
        _autoRenewBusy.value = true
        return try {
            val result = getApi().cancelAutoRenew(clientId)
            _autoRenewOn.value = result.autoRenew
            _autoRenewMessage.value = result.message
            showToast(result.message?.ifBlank { null } ?: "Автопродление отключено")
            true
        } catch (e: Exception) {
            showToast(e.message?.ifBlank { null } ?: "Не удалось отключить автопродление")
            false
        } finally {
            _autoRenewBusy.value = false
        }
    }
}
