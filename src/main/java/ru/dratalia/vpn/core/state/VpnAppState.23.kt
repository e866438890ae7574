package ru.dratalia.vpn.core.state

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.dratalia.vpn.core.model.NativeDeviceList
import ru.dratalia.vpn.core.model.PaymentPolicy
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.SupportMessage
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.support.SupportChatEngine

class VpnAppState(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val storage = IdentityStorage(context)
    var clientId: String = storage.clientId
        private set

    private var accountRecoveryJob: Job? = null

    // Bumped on every account change; async results from an older revision are dropped.
    private var authRevision: Long = 0L
    private val authWriteMutex = Mutex()

    private var nativeAccessExpiresAt: String? = null

    private var cachedHappFeedUrl: String? = null
    private var cachedHappFeedBody: String? = null
    private var cachedHappFeedAtMs: Long = 0L

    private val _user = MutableStateFlow<UserProfile?>(null)

    private val _locations = MutableStateFlow<List<VPNLocation>>(emptyList())

    private val _selectedLocation = MutableStateFlow<VPNLocation?>(null)

    private val _paymentPolicy = MutableStateFlow<PaymentPolicy?>(null)

    private val _devices = MutableStateFlow<List<SubscriptionDevice>>(emptyList())

    private val _autoRenewOn = MutableStateFlow(false)

    private val _autoRenewMessage = MutableStateFlow<String?>(null)

    private val _serverCheckSummary = MutableStateFlow<Pair<Int, Int>?>(null)

    private val _serverCheckStopped = MutableStateFlow<Triple<Int, Int, Int>?>(null)

    private var stoppedCheckIds: Set<String> = emptySet()

    private var locationsBeforeWipe: List<VPNLocation> = emptyList()

    private val _supportMessages = MutableStateFlow<List<SupportMessage>>(emptyList())
    val supportMessages: StateFlow<List<SupportMessage>> = _supportMessages

    private val _supportSending = MutableStateFlow(false)

    private val _supportError = MutableStateFlow<String?>(null)

    private val _nativeDevicesMode = MutableStateFlow(false)

    private val _nativeDevices = MutableStateFlow<NativeDeviceList?>(null)

    private val _nativeDevicesError = MutableStateFlow<String?>(null)

    suspend fun loadSupportChat() {
        val rev = authRevision
        try {
            val loaded = getApi().supportMessages(clientId)
            // Checked after every suspend point, because a logout during the request means the
            // result belongs to an account that is gone.
            if (rev != authRevision) return
            _supportMessages.value = SupportChatEngine.visibleMessages(loaded)
            _supportError.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (rev != authRevision) return
            _supportError.value = "Не удалось загрузить историю чата. Проверьте соединение."
        }
    }

    suspend fun sendSupportMessage(text: String) {
        val clean = text.trim()
        // Blank input is ignored, and only one send runs at a time.
        if (clean.isBlank() || _supportSending.value) return
        val rev = authRevision
        _supportSending.value = true
        try {
            getApi().sendSupportMessage(clientId, clean)
            if (rev != authRevision) return
            val loaded = getApi().supportMessages(clientId)
            if (rev != authRevision) return
            _supportMessages.value = SupportChatEngine.visibleMessages(loaded)
            _supportError.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (rev != authRevision) return
            _supportError.value = "Не удалось отправить сообщение."
        } finally {
            // Reset the flag only under the same revision: after a logout it is already false, and
            // a send started for the new account may have set it true again.
            if (rev == authRevision) {
                _supportSending.value = false
            }
        }
    }

    fun clearSupportChat() {
        scope.launch {
            SupportChatEngine.clear(context, clientId)
            _supportMessages.value = SupportChatEngine.visibleMessages(
                SupportChatEngine.load(context, clientId),
            )
        }
    }

    /**
     * Every per-account field, including the cached feed, must be reset here, or the next account
     * would briefly see the previous one's data.
     */
    private fun clearAccountBoundState() {
        _user.value = null
        nativeAccessExpiresAt = null
        _locations.value = emptyList()
        locationsBeforeWipe = emptyList()
        _serverCheckSummary.value = null
        _serverCheckStopped.value = null
        stoppedCheckIds = emptySet()
        _selectedLocation.value = null
        _devices.value = emptyList()
        _nativeDevices.value = null
        _nativeDevicesMode.value = false
        _nativeDevicesError.value = null
        _paymentPolicy.value = null
        _autoRenewOn.value = false
        _autoRenewMessage.value = null
        _supportMessages.value = emptyList()
        _supportError.value = null
        _supportSending.value = false
        cachedHappFeedUrl = null
        cachedHappFeedBody = null
        cachedHappFeedAtMs = 0L
        disconnect()
    }

    fun logout() {
        // Bump the revision before anything else so every in-flight call started for the old
        // account sees a mismatch and drops its result.
        val rev = ++authRevision
        accountRecoveryJob?.cancel()
        cancelDeviceLogin()
        clearAccountBoundState()
        scope.launch {
            // Clear stored auth under the write lock, and only if no later account change happened
            // while waiting, so a newer sign-in's credentials survive.
            authWriteMutex.withLock {
                if (rev == authRevision) {
                    storage.clearAuth()
                }
            }
            // Show the toast only if no other account change followed this logout.
            if (rev == authRevision) {
                showToast("Вы вышли")
            }
        }
    }

}
