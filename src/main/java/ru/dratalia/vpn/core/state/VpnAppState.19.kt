package ru.dratalia.vpn.core.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.api.ClientMeta
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.storage.IdentityStorage

class VpnAppState(
    private val storage: IdentityStorage,
) {

        val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)
       val _lastError = MutableStateFlow<String?>(null)

        val _user = MutableStateFlow<UserProfile?>(null)

        private val _devices = MutableStateFlow<List<SubscriptionDevice>>(emptyList())

        val devices: StateFlow<List<SubscriptionDevice>> = _devices

        private lateinit var deviceId: String

        private var nativeAccessExpiresAt: String? = null

    // Returns false only when the native config fails or the server reports the device limit.
    suspend fun syncDeviceRegistry(): Boolean {
        return if (getApi().usesNativeDelivery) {
            try {
                val nativeCfg = nativeConfig()
                nativeAccessExpiresAt = nativeCfg.nativeExpiresAt
                true
            } catch (e: Exception) {
                // Cleared so a stale expiry is not kept after a failed fetch.
                nativeAccessExpiresAt = null
                _lastError.value = e.message
                false
            }
        } else {
            try {
                val result = getApi().registerDevice(
                    deviceId = deviceId,
                    deviceName = ClientMeta.deviceName,
                    hwDeviceName = ClientMeta.deviceName,
                    vendor = ClientMeta.manufacturer.ifBlank { "Android" },
                    model = ClientMeta.model,
                    os = "Android",
                    osVer = ClientMeta.osVersion,
                    deviceClass = ClientMeta.deviceType,
                    hwplatformName = "android",
                    platformVersion = ClientMeta.appVersion,
                )
                // When the registration response has no device list, it is fetched separately. A
                // failure of that fetch is handled by the catch blocks below.
                _devices.value = result.devices ?: getApi().listDevices(
                    token = _user.value?.subscriptionToken,
                )
                true
            } catch (e: ApiException) {
                // Only a 403 whose message contains "лимит" in any case counts as the device
                // limit. Any other API error refreshes the list and still reports success.
                if (e.code == 403 && e.message?.contains("лимит", ignoreCase = true) == true) {
                    _lastError.value = e.message
                    // If the list fetch fails, the previous device list is kept rather than
                    // cleared.
                    _devices.value = runCatching {
                        getApi().listDevices(token = _user.value?.subscriptionToken)
                    }.getOrDefault(_devices.value)
                    showToast(e.message ?: "Лимит устройств")
                    // Only a connection still in progress is moved to Error. Other states are left
                    // as they are.
                    if (_connectionState.value is VPNConnectionState.Connecting) {
                        _connectionState.value = VPNConnectionState.Error(e.message ?: "Лимит устройств")
                    }
                    false
                } else {
                    _devices.value = runCatching {
                        getApi().listDevices(token = _user.value?.subscriptionToken)
                    }.getOrDefault(_devices.value)
                    true
                }
            } catch (e: Exception) {
                _devices.value = runCatching {
                    getApi().listDevices(token = _user.value?.subscriptionToken)
                }.getOrDefault(_devices.value)
                true
            }
        }
    }

    private suspend fun resolvedSubscriptionToken(): String? {
        // A blank in-memory token falls back to storage. The result is null when both are blank or
        // missing.
        return (_user.value?.subscriptionToken?.takeIf { it.isNotBlank() }
            ?: storage.getSubscriptionToken()?.takeIf { it.isNotBlank() })
    }

}
