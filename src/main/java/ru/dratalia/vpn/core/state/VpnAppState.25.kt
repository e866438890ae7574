package ru.dratalia.vpn.core.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.api.ClientMeta
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNSessionConfig
import ru.dratalia.vpn.core.util.TrustedRoutingPolicy

class VpnAppState {
    private var deviceId: String

    /**
     * Returns false only when registration is refused with 403 or the native config cannot be
     * loaded. Every other failure still returns true.
     */
    private suspend fun syncTvDeviceRegistry(): Boolean {
        if (!api.usesNativeDelivery) {
            return try {
                val result = api.registerDevice(
                    deviceId,
                    ClientMeta.model,
                    ClientMeta.model,
                    "Google",
                    ClientMeta.model,
                    "Android TV",
                    ClientMeta.osVersion,
                    "tv",
                    "android_tv",
                    ClientMeta.appVersion
                )
                // Fall back to the server's device list when registration does not return one
                val serverDevices = result.devices ?: api.listDevices(_user.value?.subscriptionToken)
                _devices.value = serverDevices
                true
            } catch (exc: ApiException) {
                // 403 is the only API error that blocks. Its message, or the fixed fallback text,
                // is shown as a toast.
                if (exc.code == 403) {
                    showToast(exc.message ?: "Лимит устройств")
                    return false
                }
                // Other errors leave the device list as it was and do not block.
                true
            } catch (exc: Exception) {
                true
            }
        }
        return try {
            val config = nativeConfig()
            nativeAccessExpiresAt = config.nativeExpiresAt
            true
        } catch (exc: Exception) {
            // Cleared so that an expiry from an earlier success is not kept after a failed load.
            nativeAccessExpiresAt = null
            _lastError.value = exc.message
            false
        }
    }

    private data class PreparedRoutingSession(
        val session: VPNSessionConfig,
        val routingPolicy: TrustedRoutingPolicy
    )

    private val _user = MutableStateFlow<UserProfile?>(null)
    private val _devices = MutableStateFlow<List<SubscriptionDevice>>(emptyList())
    val devices: StateFlow<List<SubscriptionDevice>> = _devices.asStateFlow()
    private var nativeAccessExpiresAt: String? = null
    private val _lastError = MutableStateFlow<String?>(null)
}
