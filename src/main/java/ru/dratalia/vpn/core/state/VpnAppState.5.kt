package ru.dratalia.vpn.core.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.model.AppConfig
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.storage.IdentityStorage

class VpnAppState(
    private val storage: IdentityStorage,
    private val harness: ScreenshotHarness?,
    private val requiresPrivacyNotice: Boolean,
    private val scope: CoroutineScope,
) {
    private val _phase = MutableStateFlow(AppPhase.ONBOARDING)
    val phase: StateFlow<AppPhase> = _phase.asStateFlow()
    private val _accountRestoring = MutableStateFlow(true)
    private val _appConfig = MutableStateFlow<AppConfig?>(null)
    val appConfig: StateFlow<AppConfig?> = _appConfig.asStateFlow()
    private val _homeBanner = MutableStateFlow<PromoBanner?>(null)
    private val _privacyAcknowledged = MutableStateFlow(false)
    private var bootstrapFinished = false

    fun completeOnboarding() {
        scope.launch {
            storage.setOnboardingDone(true)
            _phase.value = AppPhase.MAIN
        }
    }

    suspend fun bootstrap() {
        // Acknowledged when no notice is required, a screenshot harness is present, or stored
        // version 1 or later.
        _privacyAcknowledged.value = !requiresPrivacyNotice ||
            harness != null ||
            storage.privacyNoticeVersion() >= 1

        val hadTokens = storage.getAccessToken() != null || storage.getRefreshToken() != null
        // Only shows restoring when a stored access or refresh token exists; otherwise it drops to
        // false straight away.
        _accountRestoring.value = hadTokens
        val restored = try {
            restoreAccountProfile()
        } finally {
            // Runs even if restoring throws, so the restoring flag never stays true after
            // bootstrap.
            _accountRestoring.value = false
        }

        _appConfig.value = runCatching { api.appConfig() }.getOrNull()
        _homeBanner.value = runCatching { api.banners("home").firstOrNull() }.getOrNull()
        refreshPlans()

        if (!restored) {
            _phase.value = when {
                // Without a restored profile, a stored access token or finished onboarding still
                // leads to MAIN.
                storage.getAccessToken() != null -> AppPhase.MAIN
                storage.isOnboardingDone() -> AppPhase.MAIN
                else -> AppPhase.ONBOARDING
            }
        } else {
            refreshPaymentPolicy()
            syncDeviceRegistry()
            refreshLocations()
            refreshAutoRenewStatus()
            if (hasActiveDrataLiaSubscription) {
                // An active subscription overrides the home banner fetched earlier.
                _homeBanner.value = null
            }
            _phase.value = AppPhase.MAIN
        }

        applyScreenshotHarness()
        bootstrapFinished = true
    }

    fun acknowledgePrivacyNotice() {
        // The flag flips at once; the stored version is written asynchronously.
        _privacyAcknowledged.value = true
        scope.launch {
            storage.setPrivacyNoticeVersion(1)
        }
    }

}
