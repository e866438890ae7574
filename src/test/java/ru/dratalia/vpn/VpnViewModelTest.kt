package ru.dratalia.vpn

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backendstub.Backend
import backendstub.BackendStub
import hoststub.AndroidKeyStoreStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.PayMethod
import ru.dratalia.vpn.core.model.RoutingMode
import ru.dratalia.vpn.core.model.SitePresetCatalog
import ru.dratalia.vpn.core.model.StealthMode
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.tunnel.AlwaysGrantedVpnPermissionGate
import ru.dratalia.vpn.core.util.EmailAuthErrorMessage

/** VpnViewModel over VpnAppState as the app builds them; the server is the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class VpnViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * IdentityStorage over the same Application, used to set up and check stored state directly.
     */
    private val storage = IdentityStorage(app)

    @Before fun signedOut() {
        AndroidKeyStoreStandIn.install()
        runBlocking { storage.clearAuth() }
    }

    // Storage writes started on the main thread finish there; Robolectric drops what a test leaves queued.
    @After fun drain() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    /** Runs the main looper, its delays included, until [done] holds. */
    private fun until(done: () -> Boolean) {
        // The deadline counts 30 s of real time, however far the looper's clock moves. Each pass
        // advances the looper 100 ms and sleeps 10 ms so other threads can make progress.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * A new view model starts in SPLASH; callers read its state only once the phase has moved on.
     */
    private fun started() = VpnViewModel(app).also { vm -> until { vm.phase.value != AppPhase.SPLASH } }

    /**
     * assumeTrue turns a null start into a skipped test, so the !! after it is reached only with a
     * running stub.
     */
    private fun backend(): Backend = BackendStub.start().also { assumeTrue("another process serves the stand-in", it != null) }!!

    private fun signIn(vm: VpnViewModel, stub: Backend): String {
        val email = "u${System.nanoTime()}@mail.example"
        assertTrue(runBlocking { vm.requestEmailCode(email) })
        // 000000x cannot equal any six-digit code, so this confirm fails whatever the stub mailed.
        // lastError must then be INVALID_CODE before the real code is sent.
        assertFalse(runBlocking { vm.confirmEmailCode(email, "000000x") })
        assertEquals(EmailAuthErrorMessage.INVALID_CODE, vm.lastError.value)
        assertTrue(runBlocking { vm.confirmEmailCode(email, stub.codes.getValue(email).code) })
        return email
    }

    @Test fun startGoesFromSplashThroughPrivacyNoticeAndOnboardingToMain() {
        // Notice version 0 and onboarding not done force the first-run path: the phase after
        // splash is ONBOARDING with the notice unacknowledged.
        runBlocking { storage.setOnboardingDone(false); storage.setPrivacyNoticeVersion(0) }
        val vm = VpnViewModel(app)
        assertEquals(AppPhase.SPLASH, vm.phase.value)
        until { vm.phase.value != AppPhase.SPLASH }
        assertEquals(AppPhase.ONBOARDING, vm.phase.value)
        assertFalse(vm.privacyAcknowledged.value)
        vm.acknowledgePrivacyNotice()
        vm.completeOnboarding()
        until { vm.phase.value == AppPhase.MAIN }
        // A second view model must start in MAIN with the notice acknowledged, which shows both
        // flags were stored.
        val restarted = started()
        assertEquals(AppPhase.MAIN, restarted.phase.value)
        assertTrue(restarted.privacyAcknowledged.value)
    }

    @Test fun connectWithoutSubscriptionEndsDisconnectedWithTheAlert() {
        // Signed out, connect leaves the state Disconnected and raises the alert at once, without
        // waiting.
        val signedOut = started()
        signedOut.connect()
        assertEquals(VPNConnectionState.Disconnected, signedOut.connectionState.value)
        assertTrue(signedOut.showNoSubscriptionAlert.value)
        // A signed-in account without a subscription goes through the native check, which the server refuses.
        val vm = started()
        signIn(vm, backend())
        // The always-granted gate removes the consent step, so connect goes on to the subscription
        // check.
        vm.attachVpnPermission(AlwaysGrantedVpnPermissionGate)
        vm.connect()
        until { vm.showNoSubscriptionAlert.value }
        assertEquals(VPNConnectionState.Disconnected, vm.connectionState.value)
        assertFalse(vm.hasActiveDrataLiaSubscription)
    }

    @Test fun routingStealthAndSitesPersist() {
        val host = "s${System.nanoTime()}.example"
        // The first catalog preset is turned on; a nanoTime host keeps the custom site new in
        // storage on every run.
        val preset = SitePresetCatalog.all.first().id
        val vm = started()
        vm.setStealthMode(StealthMode.MAX)
        vm.setPresetEnabled(preset, true)
        vm.addCustomSite("https://www.$host/path")
        // Enabling a preset or adding a site has already switched routing to SITES before FULL is
        // set.
        assertEquals(RoutingMode.SITES, vm.routingMode.value)
        vm.setRoutingMode(RoutingMode.FULL)
        until { runBlocking { storage.getCustomSites() }.contains(host) && runBlocking { storage.getRoutingMode() } == "full" }
        val restarted = started()
        assertEquals(RoutingMode.FULL, restarted.routingMode.value)
        assertEquals(StealthMode.MAX, restarted.stealthMode.value)
        assertEquals(true, restarted.sitePresetEnabled.value[preset])
        assertTrue(host in restarted.customSites.value)
    }

    @Test fun customSiteValidationMessages() {
        val vm = started()
        // localhost is rejected with the example-domain message, not added.
        vm.addCustomSite("localhost")
        assertEquals("Укажите домен, например twitch.tv", vm.toastMessage.value)
        val host = "d${System.nanoTime()}.example"
        vm.addCustomSite(host)
        assertEquals("Добавлено: $host", vm.toastMessage.value)
        vm.addCustomSite("WWW.$host")
        assertEquals("Уже добавлено", vm.toastMessage.value)
    }

    @Test fun emailSignInSetsTheUser() {
        val stub = backend()
        val vm = started()
        val email = signIn(vm, stub)
        assertEquals(stub.accounts.getValue(email).id, vm.user.value?.userId)
        assertEquals(AppPhase.MAIN, vm.phase.value)
        // After a successful sign-in, lastError and subscriptionProblem hold the same value.
        assertEquals(vm.lastError.value, vm.subscriptionProblem.value)
    }

    @Test fun paymentDeepLinkForUnpaidPaymentIsStillProcessing() {
        val vm = started()
        signIn(vm, backend())
        val payment = runBlocking { vm.startCheckout("3m", PayMethod.CARD) }.paymentId
        // The link names a checkout that the stub never marks paid, so the toast says it is still
        // processing and no subscription becomes active.
        vm.handlePaymentDeepLink("dratalia://payment?payment_id=$payment")
        until { vm.toastMessage.value == "Оплата ещё обрабатывается…" }
        assertFalse(vm.hasActiveDrataLiaSubscription)
    }

    @Test fun logoutClearsTheAccount() {
        val vm = started()
        signIn(vm, backend())
        vm.logout()
        // user is cleared at once, while the token removal and the toast come later; the refresh
        // token is checked only after that wait.
        assertNull(vm.user.value)
        until { runBlocking { storage.getAccessToken() } == null && vm.toastMessage.value == "Вы вышли" }
        assertNull(runBlocking { storage.getRefreshToken() })
    }
}
