/*
 * Links a libbox BoxService to a local command server and command clients, feeding traffic totals
 * into traffic and recording the URL-test delay of the selected "proxy" outbound. start attaches
 * the service, connects a status client and, when auto is set, a groups client plus one background
 * URL test. Callbacks arrive through the handler interfaces implemented here and are ignored once
 * close sets closed.
 */
package ru.dratalia.vpn.core.tunnel

import android.os.SystemClock
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Connections
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import java.util.concurrent.Executors

class TunnelRuntimeMonitor : CommandClientHandler, CommandServerHandler {
    @Volatile
    private var closed = false
    val traffic = TunnelTraffic()
    /**
     * Daemon thread, so the probe never keeps the process alive; close interrupts it via
     * shutdownNow.
     */
    private val probeExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "proon-auto-startup-probe").apply { isDaemon = true }
    }
    private var server: CommandServer? = null
    private var status: CommandClient? = null
    private var groups: CommandClient? = null

    /**
     * Null until a completed URL test reports a delay for the selected proxy item, and reset to
     * null by close.
     */
    @Volatile
    var healthyDelay: Int? = null
        private set

    fun start(service: BoxService, auto: Boolean, awaitInterface: () -> Boolean) {
        val commandServer = Libbox.newCommandServer(this, 0)
        server = commandServer
        commandServer.setService(service)
        commandServer.start()
        // Status command client
        val statusClient = client(1)
        status = statusClient
        statusClient.connect()
        if (auto) {
            // Group command client
            val groupsClient = client(5)
            groups = groupsClient
            groupsClient.connect()
            // Waits on awaitInterface off the caller's thread and tests "proxy" only if the
            // interface came up and close has not run; runCatching swallows failures, and results
            // return through writeGroups.
            probeExecutor.execute {
                runCatching {
                    if (awaitInterface() && !closed) {
                        Libbox.newStandaloneCommandClient().urlTest("proxy")
                    }
                }
            }
        }
    }

    private fun client(commandId: Int): CommandClient = Libbox.newCommandClient(
        this,
        CommandClientOptions().apply {
            command = commandId
            statusInterval = 1_000_000_000L
        },
    )

    fun close() {
        // Set first, so callbacks arriving during teardown are dropped; clients disconnect before
        // the server loses its service and closes.
        closed = true
        probeExecutor.shutdownNow()
        traffic.close()
        healthyDelay = null
        runCatching { groups?.disconnect() }
        runCatching { status?.disconnect() }
        server?.setService(null)
        runCatching { server?.close() }
    }

    override fun writeStatus(status: StatusMessage?) {
        // Uplink and downlink are running totals; TunnelTraffic also rejects negative values.
        if (closed || status == null || !status.trafficAvailable) return
        traffic.update(
            upload = status.uplinkTotal,
            download = status.downlinkTotal,
            now = SystemClock.elapsedRealtime(),
        )
    }

    override fun writeGroups(groups: OutboundGroupIterator?) {
        if (closed || groups == null) return
        while (groups.hasNext()) {
            val group = groups.next()
            if (group.tag != "proxy") continue
            val items = group.items
            while (items.hasNext()) {
                val item = items.next()
                // A failed or missing test, such as delay 0, leaves the previous healthyDelay in
                // place.
                if (item.tag == group.selected && item.urlTestDelay > 0 && item.urlTestTime > 0L) {
                    healthyDelay = item.urlTestDelay
                }
            }
        }
    }

    /**
     * Remaining callbacks do nothing; the system proxy status is a default instance.
     */
    override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) = Unit
    override fun updateClashMode(newMode: String?) = Unit
    override fun connected() = Unit
    override fun disconnected(message: String?) = Unit
    override fun clearLogs() = Unit
    override fun writeLogs(messageList: StringIterator?) = Unit
    override fun writeConnections(message: Connections?) = Unit
    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus()
    override fun setSystemProxyEnabled(isEnabled: Boolean) = Unit
    override fun serviceReload() = Unit
    override fun postServiceClose() = Unit
}
