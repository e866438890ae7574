package ru.dratalia.vpn.launcher

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import backendstub.BackendStub
import hoststub.AndroidKeyStoreStandIn
import hoststub.ShadowPhoneNetwork
import hoststub.ShadowServiceHost
import hoststub.ShadowTileAddPrompt
import hoststub.ShadowTileHost
import hoststub.ShadowVpnBuilder
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.net.VpnService
import android.os.Looper
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import ru.dratalia.vpn.MainActivity
import ru.dratalia.vpn.ProOnTileService
import ru.dratalia.vpn.core.tunnel.DrataLiaVpnService

/**
 * Starts the app as a phone would: the backend stand-in, then MainActivity under Robolectric, driven by
 * commands from -Dapp.commands (separated by ';') or, without it, from standard input, one a line.
 * Commands: tree, click TEXT, type TEXT | type LABEL=TEXT, back, wait MS, toast, link URL, tile, always-on,
 * allow, deny, started, shot FILE (with -Dapp.screenshots=true, native graphics, x86_64), quit.
 * The phone's clock follows real time; it is online on Wi-Fi; system dialogs wait for allow or deny.
 */
fun main() {
    // The JDK's TLS sets up its curves once; done here, before Robolectric puts Conscrypt first among the
    // providers, the backend stand-in's server can still use them.
    javax.net.ssl.SSLContext.getDefault().createSSLEngine()
    val session = if (System.getProperty("app.screenshots") == "true") NativeAppSession::class.java else AppSession::class.java
    val result = JUnitCore().run(session)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "ru-rRU-w411dp-h891dp",
    shadows = [ShadowVpnBuilder::class, ShadowServiceHost::class, ShadowTileHost::class, ShadowTileAddPrompt::class, ShadowPhoneNetwork::class],
)
open class AppSession {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Real time up to which the main looper's clock has been moved on. */
    private var clockAt = System.currentTimeMillis()

    @Test
    fun run() {
        // The VPN consent is the system's dialog, as VpnService.prepare gives it on a phone.
        ShadowVpnService.setPrepareResult(Intent().setClassName("com.android.vpndialogs", VPN_CONSENT))
        val given = System.getProperty("app.commands").orEmpty()
        val commands = if (given.isNotBlank()) given.split(';').asSequence() else generateSequence { readLine() }
        settle(1500)
        println(tree())
        for (line in commands.map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            val (name, argument) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            tick()
            val output = runCatching { execute(name, argument) }.getOrElse { "error: ${it.message}" } ?: break
            if (output.isNotEmpty()) println(output)
        }
        // Ends at once: closing the activity scenario can wait for minutes on what the session left open.
        System.out.flush()
        exitProcess(0)
    }

    private fun execute(name: String, argument: String): String? = when (name) {
        "tree" -> tree()
        "click" -> click(argument)
        "type" -> {
            val (label, text) = if ('=' in argument) argument.substringBefore('=') to argument.substringAfter('=') else null to argument
            val fields = compose.onAllNodes(hasSetTextAction() and (if (label != null) hasText(label, substring = true) else hasSetTextAction()))
            fields[0].performTextReplacement(text)
            settle(300)
            tree()
        }
        "back" -> {
            // A phone gives Back to the topmost window: an open sheet or dialog first, else the activity.
            if (windows().size > 1) Espresso.pressBackUnconditionally()
            else compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            settle(500)
            tree()
        }
        "wait" -> { settle(argument.toLongOrNull() ?: 1000); tree() }
        "toast" -> ShadowToast.getTextOfLatestToast() ?: "(no toast)"
        "link" -> { deliver(Intent(Intent.ACTION_VIEW, Uri.parse(argument))); settle(1500); tree() }
        "tile" -> {
            val tile = Robolectric.buildService(ProOnTileService::class.java).create().get()
            tile.onStartListening()
            tile.onClick()
            // The tile opens MainActivity when the tunnel is down.
            bringForward()
            settle(1500)
            tree()
        }
        "always-on" -> {
            // The system starts the service for always-on VPN as its interface, with no extras.
            val app = RuntimeEnvironment.getApplication()
            app.startService(Intent(VpnService.SERVICE_INTERFACE).setClass(app, DrataLiaVpnService::class.java))
            settle(500)
            // Then a tap on the notification it posted opens the app.
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .lastOrNull { it.contentIntent != null }?.contentIntent?.send()
            bringForward()
            settle(1500)
            tree()
        }
        "allow", "deny" -> {
            val dialog = systemDialog() ?: return "no system dialog waits"
            dialog.second(name == "allow")
            settle(1500)
            tree()
        }
        "started" -> generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .joinToString("\n") { it.dataString ?: it.component?.className ?: it.action.orEmpty() }
            .ifEmpty { "(nothing started)" }
        "shot" -> {
            var file = ""
            compose.activityRule.scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(argument.ifBlank { "screen.png" }).also { file = it.absolutePath }.outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
            "saved $file"
        }
        "quit" -> null
        else -> "unknown command: $name"
    }

    /**
     * Taps the node with [text] (or that content description) in the topmost window that has one, a clickable one
     * first and then the whole text before a part of one, after scrolling it into view; a text that is not
     * clickable itself taps the clickable node on its row.
     */
    private fun click(text: String): String {
        val named = hasText(text, substring = true) or hasContentDescription(text, substring = true)
        val matches = compose.onAllNodes(named).fetchSemanticsNodes()
        if (matches.isEmpty()) return "nothing to tap: no \"$text\" on the screen"
        val windows = windows()
        fun windowIndex(node: SemanticsNode) = windows.indexOf(windowOf(node))
        val top = matches.maxOf(::windowIndex)
        val candidates = matches.indices.filter { windowIndex(matches[it]) == top }
        val exact = hasText(text) or hasContentDescription(text)
        val chosen = candidates.maxBy { (if (matches[it].isClickable()) 2 else 0) + (if (exact.matches(matches[it])) 1 else 0) }
        val target = compose.onAllNodes(named)[chosen]
        runCatching { target.performScrollTo() }
        if (matches[chosen].isClickable()) {
            target.performClick()
        } else {
            val bounds = target.fetchSemanticsNode().boundsInRoot
            val clickable = compose.onAllNodes(hasClickAction())
            val row = clickable.fetchSemanticsNodes().withIndex()
                .filter { (_, node) -> windowIndex(node) == top && node.boundsInRoot.top < bounds.bottom && node.boundsInRoot.bottom > bounds.top }
                .minByOrNull { (_, node) -> abs(node.boundsInRoot.center.x - bounds.center.x) }
                ?: return "nothing to tap at \"$text\": it is not clickable, nor is anything on its row"
            clickable[row.index].performClick()
        }
        settle(800)
        return tree()
    }

    private fun SemanticsNode.isClickable() = config.getOrNull(SemanticsActions.OnClick) != null

    /** The windows' root layouts, bottom first: the activity's, then each sheet, dialog or popup over it. */
    private fun windows() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().map(::windowOf)

    private fun windowOf(node: SemanticsNode) = node.layoutInfo.coordinates.findRootCoordinates()

    /** The system dialog that waits for an answer, with what answers it (true: allow), or null. */
    private fun systemDialog(): Pair<String, (Boolean) -> Unit>? {
        val activity: Activity = compose.activity
        val shadow = shadowOf(activity)
        shadow.peekNextStartedActivityForResult()?.takeIf { it.intent.component?.className == VPN_CONSENT }?.let { request ->
            return "VPN connection request" to { allow ->
                shadow.nextStartedActivityForResult
                // Once allowed, the consent is held: prepare() gives no dialog any more.
                if (allow) ShadowVpnService.setPrepareResult(null)
                shadow.receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
        }
        // Activity.requestPermissions starts the system's permission dialog for a result; its answer goes back the same way.
        shadow.peekNextStartedActivityForResult()?.takeIf { it.intent.action == REQUEST_PERMISSIONS }?.let { request ->
            val permissions = request.intent.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
            return "permission ${permissions.joinToString()}" to { allow ->
                shadow.nextStartedActivityForResult
                val app = shadowOf(activity.application)
                if (allow) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
                val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                val answer = Intent().putExtra(PERMISSION_NAMES, permissions)
                    .putExtra(PERMISSION_RESULTS, IntArray(permissions.size) { result })
                shadow.receiveResult(request.intent, Activity.RESULT_OK, answer)
            }
        }
        if (ShadowTileAddPrompt.isOpen) return "add the Quick Settings tile" to ShadowTileAddPrompt::answer
        return null
    }

    /** Delivers the MainActivity starts since the last call to the running activity, as new intents. */
    private fun bringForward() {
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .filter { it.component?.className == MainActivity::class.java.name }
            .forEach { deliver(it) }
    }

    private fun deliver(intent: Intent) {
        compose.activityRule.scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
        }
    }

    /** Lets network calls on background threads finish and the UI catch up with them. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            compose.waitForIdle()
            Thread.sleep(50)
            tick()
        } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    /** Moves the main looper's clock on by the real time since the last move, running what came due. */
    private fun tick() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockAt))
        clockAt = now
    }

    /** The visible texts, one node a line, indented by depth; clickable nodes end in " *". */
    private fun tree(): String = buildString {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { dump(it, 0, this) }
        ShadowToast.getLatestToast()?.let { append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n') }
        systemDialog()?.let { append("system dialog: ").append(it.first).append(" (allow / deny)\n") }
    }.trimEnd()

    private fun dump(node: SemanticsNode, depth: Int, out: StringBuilder) {
        val config = node.config
        val label = listOfNotNull(
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() },
            config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.takeIf { it.isNotBlank() }?.let { "($it)" },
        ).joinToString(" ")
        val clickable = config.getOrNull(SemanticsActions.OnClick) != null
        var childDepth = depth
        if (label.isNotEmpty() || clickable) {
            out.append("  ".repeat(depth)).append(label.ifEmpty { "·" }).append(if (clickable) " *" else "").append('\n')
            childDepth++
        }
        node.children.forEach { dump(it, childDepth, out) }
    }

    companion object {
        private const val VPN_CONSENT = "com.android.vpndialogs.ConfirmDialog"
        // PackageManager's hidden names for the permission dialog's request and answer.
        private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

        @JvmStatic
        @BeforeClass
        fun prepareHost() {
            AndroidKeyStoreStandIn.install()
            BackendStub.start()
        }
    }
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeAppSession : AppSession()
