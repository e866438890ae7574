/*
 * Runs AndroidVpnTunnelController and DrataLiaVpnService under Robolectric with shadowed VPN
 * builder, service host and tile host. It checks start and stop, tile clicks, refused configs and
 * the always-on start. The controller must be prepared with a session config and a routing policy
 * before start. start runs on an IO coroutine while the test thread pumps the main looper, because
 * the services run there and would not progress otherwise. DrataLiaVpnService exposes its state
 * through static members, so tests read them directly and reset the state listener when done.
 */
package ru.dratalia.vpn.core.tunnel

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import hoststub.ShadowServiceHost
import hoststub.ShadowTileHost
import hoststub.ShadowVpnBuilder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.dratalia.vpn.MainActivity
import ru.dratalia.vpn.ProOnTileService
import ru.dratalia.vpn.QuickTileActionBridge
import ru.dratalia.vpn.core.R
import ru.dratalia.vpn.core.model.VPNSessionConfig
import ru.dratalia.vpn.core.util.TrustedRoutingPolicy

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowServiceHost::class, ShadowTileHost::class])
class DrataLiaVpnServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val controller = AndroidVpnTunnelController(app, AlwaysGrantedVpnPermissionGate)

    /**
     * Builds a session whose sing-box config is the given JSON text; the location, plan, VLESS URI
     * and outbound are fixed.
     */
    private fun session(singbox: String) = VPNSessionConfig(
        locationId = "de-1",
        plan = "full",
        vlessUri = "vless://id@vpn.example:443",
        singboxOutbound = JsonObject(emptyMap()),
        singboxConfig = Json.parseToJsonElement(singbox).jsonObject,
    )

    /**
     * A single vless outbound gives the controller a proxy to start with.
     */
    private val vless = """{"outbounds":[{"type":"vless","tag":"de","server":"vpn.example","server_port":443}]}"""

    /** Runs the main looper (where the services run) until [done]. */
    private fun pumpUntil(done: () -> Boolean) {
        // The 15-second deadline makes a state that never arrives fail the test instead of hanging
        // it.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // idle() runs only what is queued now; the short sleep lets background threads post
            // more before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun start() {
        // Running start on IO keeps the test thread free to pump the main looper, which start
        // waits on.
        val started = CoroutineScope(Dispatchers.IO).async { controller.start() }
        pumpUntil { started.isCompleted }
        // await rethrows any exception from start, which the refusal test reads as the message.
        runBlocking { started.await() }
    }

    @Test
    fun tileClickStopsARunningTunnelAndOtherwiseRequestsAConnect() {
        runBlocking { controller.prepare(session(vless), TrustedRoutingPolicy.full()) }
        start()
        val tile = Robolectric.buildService(ProOnTileService::class.java).create().get()
        // With the tunnel up, the first click stops it.
        tile.onClick()
        pumpUntil { !DrataLiaVpnService.isTunnelRunning() }
        // With the tunnel down, the click records a connect request and launches MainActivity.
        tile.onClick()
        assertTrue(QuickTileActionBridge.consumeConnectRequest())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun controllerStartBringsTheServiceUpAndStopBringsItDown() {
        val changes = AtomicInteger()
        DrataLiaVpnService.setTunnelStateListener { changes.incrementAndGet() }
        runBlocking { controller.prepare(session(vless), TrustedRoutingPolicy.full()) }
        start()
        assertTrue(DrataLiaVpnService.isTunnelRunning())
        // The listener fires once on start and again on stop, so the counts 1 and then 2 mark each
        // change.
        pumpUntil { changes.get() == 1 }
        assertTrue(DrataLiaVpnService.getConnectedSeconds() in 0..5)
        // Nothing flowed through the stand-in core, so the counters read zero.
        pumpUntil { DrataLiaVpnService.trafficSnapshot() != null }
        assertEquals(0L, DrataLiaVpnService.trafficSnapshot()!!.download)
        runBlocking { controller.stop() }
        pumpUntil { changes.get() == 2 }
        assertTrue(!DrataLiaVpnService.isTunnelRunning())
        // After stop, connected seconds read 0 and the traffic snapshot is null.
        assertEquals(0, DrataLiaVpnService.getConnectedSeconds())
        assertNull(DrataLiaVpnService.trafficSnapshot())
        // The listener is static, so it is cleared to keep it from firing into other tests.
        DrataLiaVpnService.setTunnelStateListener(null)
    }

    @Test
    fun missingOrEmptyConfigIsRefusedWithoutStartingTheService() {
        // Nothing was prepared, so start fails for the missing session config.
        val missing = runCatching { start() }.exceptionOrNull()
        assertEquals("Сначала войдите и выберите сервер (нет session-config)", missing?.message)
        // An empty config object has no outbound, so this start fails for the missing proxy.
        runBlocking { controller.prepare(session("{}"), TrustedRoutingPolicy.full()) }
        val empty = runCatching { start() }.exceptionOrNull()
        assertEquals("В конфиге нет рабочего proxy outbound", empty?.message)
        // Neither refusal started the service.
        assertNull(shadowOf(app).peekNextStartedService())
        assertTrue(!DrataLiaVpnService.isTunnelRunning())
    }

    @Test
    fun alwaysOnStartMarksTheRequestAndPostsTheNotification() {
        // Starts the service as the system does for always-on VPN: the VpnService interface action
        // with no extras, flags 0 and start id 1.
        Robolectric.buildService(DrataLiaVpnService::class.java, Intent(VpnService.SERVICE_INTERFACE))
            .create().startCommand(0, 1)
        // This start leaves a request that AlwaysOnRequest.consume reads, and it posts a
        // notification, but the tunnel stays down.
        assertTrue(AlwaysOnRequest.consume(app))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.always_on_notification_text), posted.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(posted.contentIntent)
        assertTrue(!DrataLiaVpnService.isTunnelRunning())
    }
}
