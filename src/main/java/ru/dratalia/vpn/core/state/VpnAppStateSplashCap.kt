package ru.dratalia.vpn.core.state

import kotlinx.coroutines.delay
import ru.dratalia.vpn.core.model.AppPhase

// Leaves the splash screen after a timeout once tokens exist or onboarding is done.
internal suspend fun VpnAppState.runSplashCap() {
    delay(4000L)
    // If another path already moved off SPLASH during the 4 s wait, keep that phase.
    if (_phase.value != AppPhase.SPLASH) {
        return
    }
    // With no tokens and onboarding unfinished, the phase stays SPLASH.
    _phase.value = when {
        storage.getAccessToken() != null -> AppPhase.MAIN
        storage.getRefreshToken() != null -> AppPhase.MAIN
        storage.isOnboardingDone() -> AppPhase.MAIN
        else -> return
    }
}
