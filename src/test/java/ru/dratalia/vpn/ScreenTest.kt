package ru.dratalia.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backendstub.Account
import backendstub.Backend
import backendstub.BackendStub
import backendstub.Grant
import hoststub.AndroidKeyStoreStandIn
import hoststub.ShadowPhoneNetwork
import hoststub.ShadowServiceHost
import hoststub.ShadowTileHost
import hoststub.ShadowVpnBuilder
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVpnService
import ru.dratalia.vpn.core.storage.IdentityStorage

/** Shared steps of the screen tests: the app's MainActivity under Robolectric, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w400dp-h800dp",
    shadows = [ShadowVpnBuilder::class, ShadowServiceHost::class, ShadowTileHost::class, ShadowPhoneNetwork::class],
)
abstract class ScreenTest {
    @get:Rule val ui = createEmptyComposeRule()
    val stub: Backend = requireNotNull(BackendStub.start()) { "another process serves the stand-in" }
    val context: Context = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("proon_ui", Context.MODE_PRIVATE)
    private val storage = IdentityStorage(context)
    lateinit var app: ActivityScenario<MainActivity>

    /** A clean install with the Russian UI and the stand-in's update 19 put off. */
    @Before fun install() {
        AndroidKeyStoreStandIn.install()
        // One JVM hosts every test's app: statics that keep the first app (the view-model factory's Application,
        // the DataStores, whose writes may be cut off mid-way at a test's end) are reset, so each app gets its own.
        AndroidViewModelFactory::class.java.field("_instance").set(null, null)
        for ((file, store) in listOf("core.storage.IdentityStorageKt" to "dataStore", "core.support.SupportChatEngineKt" to "supportStore")) {
            val delegate = Class.forName("ru.dratalia.vpn.$file").field("$store\$delegate").get(null)
            delegate.javaClass.field("INSTANCE").set(delegate, null)
        }
        prefs.edit().clear().putString("app_language", "ru")
            .putInt("update_snoozed_code", 19).putLong("update_snoozed_at", System.currentTimeMillis()).commit()
    }

    private fun Class<*>.field(name: String) = getDeclaredField(name).apply { isAccessible = true }

    @After fun close() { if (::app.isInitialized) app.close() }

    /** Signs [email] in as a past run would; only test code makes an account [paid]. Gives the access token. */
    fun signIn(email: String = "u${System.nanoTime()}@mail.example", paid: Boolean = false): String {
        val account = stub.accounts.getOrPut(email) { Account(email) }
        if (paid) account.expiresAt = Instant.now().plus(Duration.ofDays(30))
        val token = "test-${System.nanoTime()}"
        stub.accessTokens[token] = Grant(account, Instant.now().plus(Duration.ofHours(1)))
        runBlocking { storage.saveTokens(token, "$token-refresh") }
        return token
    }

    /** Starts MainActivity ([shell]: past the notice and onboarding; [url]: opened by that link). */
    fun launch(shell: Boolean = true, url: String? = null) {
        if (shell) runBlocking { storage.setPrivacyNoticeVersion(1); storage.setOnboardingDone(true) }
        val intent = Intent(context, MainActivity::class.java).setData(url?.let(Uri::parse))
        app = ActivityScenario.launch(intent)
    }

    /** Waits (up to 15 s) until a node matches, and gives the first; prints the screen when none comes. */
    fun see(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        try {
            ui.waitUntil(15_000) { ui.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            println("Screen at the timeout:\n" + ui.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            throw e
        }
        return ui.onAllNodes(matcher).onFirst()
    }

    fun see(text: String, substring: Boolean = false) = see(hasText(text, substring))

    fun gone(text: String) = ui.waitUntil(15_000) { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    fun tap(matcher: SemanticsMatcher) = see(matcher).also { runCatching { it.performScrollTo() } }.performClick()

    fun tap(text: String) = tap(hasText(text))

    /**
     * Moves the main looper's clock on a tenth of a second at a time (a minute at most) until [done]; each step
     * gives the app's own threads a fifth of that in real time.
     */
    fun passUntil(done: () -> Boolean) {
        repeat(600) {
            ui.waitForIdle()
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Waits for [text] while the clock moves on (delays in the app come due). */
    fun seeInTime(text: String): SemanticsNodeInteraction {
        passUntil { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return see(text)
    }

    /** Allows the VPN connection in the system's consent dialog once the app asks for it. */
    fun allowVpn() {
        var request: ShadowActivity.IntentForResult? = null
        passUntil { app.onActivity { request = shadowOf(it).nextStartedActivityForResult }; request != null }
        app.onActivity { shadowOf(it).receiveResult(requireNotNull(request).intent, Activity.RESULT_OK, null) }
        ShadowVpnService.setPrepareResult(null)
    }
}
