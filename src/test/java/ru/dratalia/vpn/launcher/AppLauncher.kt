package ru.dratalia.vpn.launcher

import android.content.Intent
import backendstub.BackendStub
import hoststub.AndroidKeyStoreStandIn
import hoststub.ShadowServiceHost
import hoststub.ShadowTileHost
import hoststub.ShadowVpnBuilder
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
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
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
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
import ru.dratalia.vpn.MainActivity
import ru.dratalia.vpn.ProOnTileService

/**
 * Starts the app as a phone would: the backend stand-in, then MainActivity under Robolectric, driven by
 * commands from -Dapp.commands (separated by ';') or, without it, from standard input, one a line.
 * Commands: tree, click TEXT, type TEXT | type LABEL=TEXT, back, wait MS, toast, link URL, tile, started,
 * shot FILE (with -Dapp.screenshots=true, native graphics, x86_64), quit.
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
@Config(qualifiers = "ru-rRU", shadows = [ShadowVpnBuilder::class, ShadowServiceHost::class, ShadowTileHost::class])
open class AppSession {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val given = System.getProperty("app.commands").orEmpty()
        val commands = if (given.isNotBlank()) given.split(';').asSequence() else generateSequence { readLine() }
        settle(1500)
        println(tree())
        for (line in commands.map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            val (name, argument) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val output = runCatching { execute(name, argument) }.getOrElse { "error: ${it.message}" }
            if (output == null) return
            if (output.isNotEmpty()) println(output)
        }
    }

    private fun execute(name: String, argument: String): String? = when (name) {
        "tree" -> tree()
        "click" -> {
            val named = hasText(argument, substring = true) or hasContentDescription(argument, substring = true)
            val clickable = compose.onAllNodes(named and hasClickAction())
            val target = if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable[0] else compose.onAllNodes(named)[0]
            target.performClick()
            settle(800)
            tree()
        }
        "type" -> {
            val (label, text) = if ('=' in argument) argument.substringBefore('=') to argument.substringAfter('=') else null to argument
            val fields = compose.onAllNodes(hasSetTextAction() and (if (label != null) hasText(label, substring = true) else hasSetTextAction()))
            fields[0].performTextReplacement(text)
            settle(300)
            tree()
        }
        "back" -> {
            compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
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
            // The tile opens MainActivity when the tunnel is down; it reaches the running activity as a new intent.
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .filter { it.component?.className == MainActivity::class.java.name }
                .forEach { deliver(it) }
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
        } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    /** The visible texts, one node a line, indented by depth; clickable nodes end in " *". */
    private fun tree(): String = buildString {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { dump(it, 0, this) }
        ShadowToast.getLatestToast()?.let { append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n') }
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
