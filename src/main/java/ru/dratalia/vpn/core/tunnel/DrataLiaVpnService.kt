package ru.dratalia.vpn.core.tunnel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.service.quicksettings.TileService
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import ru.dratalia.vpn.core.R
import ru.dratalia.vpn.core.util.SingBoxConfigSanitizer

/**
 * The VPN service: builds the TUN interface and runs the sing-box core on it. Starts come from
 * [AndroidVpnTunnelController] (with the session extras) or from the system's always-on (without);
 * the action `ru.dratalia.vpn.STOP` stops the tunnel.
 */
class DrataLiaVpnService : VpnService() {
    /** Starts and stops run one at a time, off the main thread. */
    private val worker = Executors.newSingleThreadExecutor()
    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, applicationInfo.loadLabel(packageManager), NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val json = intent?.getStringExtra("singbox_json")
        when {
            intent?.action == ACTION_STOP -> worker.execute { stopTunnel(startId) }
            json == null -> startedByAlwaysOn(startId)
            else -> {
                // Foreground at once: a service started with startForegroundService must do so promptly.
                startForeground(NOTIFICATION_ID, notification(R.string.vpn_notification_connecting))
                val requestId = intent.getStringExtra("start_request_id")
                worker.execute { startTunnel(requestId, json, startId) }
            }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        worker.execute { stopTunnel(null) }
    }

    override fun onDestroy() {
        worker.execute { stopTunnel(null) }
        worker.shutdown()
        super.onDestroy()
    }

    private fun startTunnel(requestId: String?, json: String, startId: Int) {
        try {
            val builder = Builder().setMtu(SingBoxConfigSanitizer.VPN_MTU)
            VpnRoutePolicy.interfaceAddresses.forEach { builder.addAddress(it.address, it.prefixLength) }
            VpnRoutePolicy.routes.forEach { builder.addRoute(it.address, it.prefixLength) }
            VpnRoutePolicy.dnsServers.forEach { builder.addDnsServer(it) }
            // A new start replaces a running tunnel.
            closeTunnel()
            val descriptor = builder.establish() ?: error("Нет разрешения на VPN: система не создала интерфейс")
            tun = descriptor
            SingBoxEngine.start(FixedTunPlatform(this, descriptor.fd), json)
            connectedAt = SystemClock.elapsedRealtime()
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, notification(R.string.vpn_notification_active))
            requestId?.let { startRequests[it] }?.complete(Unit)
            tunnelStateListener?.invoke()
        } catch (e: Exception) {
            Log.e(TAG, "tunnel start failed", e)
            requestId?.let { startRequests[it] }?.completeExceptionally(e)
            stopTunnel(startId)
        }
    }

    /** [startId] null stops whatever start came last. */
    private fun stopTunnel(startId: Int?) {
        closeTunnel()
        val wasRunning = connectedAt != 0L
        connectedAt = 0L
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        if (startId == null) stopSelf() else stopSelf(startId)
        if (wasRunning) tunnelStateListener?.invoke()
    }

    private fun closeTunnel() {
        SingBoxEngine.stop()
        runCatching { tun?.close() }
        tun = null
    }

    /** The system's always-on start carries no session: the app is asked to connect on its next start. */
    private fun startedByAlwaysOn(startId: Int) {
        AlwaysOnRequest.mark(this)
        getSystemService(NotificationManager::class.java)
            ?.notify(ALWAYS_ON_NOTIFICATION_ID, notification(R.string.always_on_notification_text, withStop = false))
        if (!isTunnelRunning()) stopSelf(startId)
    }

    private fun notification(textRes: Int, withStop: Boolean = true): android.app.Notification {
        val localized = AlwaysOnRequest.localizedContext(this)
        val openApp = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_qs_proon)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText(localized.getString(textRes))
            .setContentIntent(openApp)
            .setOngoing(withStop)
            .setAutoCancel(!withStop)
            .apply {
                if (withStop) {
                    val stop = Intent(this@DrataLiaVpnService, DrataLiaVpnService::class.java).setAction(ACTION_STOP)
                    addAction(
                        0,
                        localized.getString(R.string.vpn_notification_disconnect),
                        PendingIntent.getService(this@DrataLiaVpnService, 0, stop, PendingIntent.FLAG_IMMUTABLE),
                    )
                }
            }
            .build()
    }

    companion object {
        private const val TAG = "DrataLiaVpnService"
        private const val ACTION_STOP = "ru.dratalia.vpn.STOP"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        private const val ALWAYS_ON_NOTIFICATION_ID = 2
        private val startRequests = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

        /** elapsedRealtime when the tunnel came up; 0 while it is down. */
        @Volatile
        private var connectedAt = 0L

        @Volatile
        private var tunnelStateListener: (() -> Unit)? = null

        fun isTunnelRunning(): Boolean = connectedAt != 0L

        /** Called on the service's worker thread whenever the tunnel comes up or goes down. */
        fun setTunnelStateListener(listener: (() -> Unit)?) {
            tunnelStateListener = listener
        }

        fun refreshQuickSettingsTile(context: Context) {
            TileService.requestListeningState(context, ComponentName(context, "ru.dratalia.vpn.ProOnTileService"))
        }

        fun getConnectedSeconds(): Int =
            if (connectedAt == 0L) 0 else ((SystemClock.elapsedRealtime() - connectedAt) / 1_000L).toInt()

        fun trafficSnapshot(): TunnelTraffic.Sample? =
            SingBoxEngine.monitor?.traffic?.read(SystemClock.elapsedRealtime())

        /** Completed by the service once the tunnel is up, or exceptionally when its start failed. */
        fun registerStartRequest(requestId: String): CompletableDeferred<Unit> =
            CompletableDeferred<Unit>().also { startRequests[requestId] = it }

        fun cancelStartRequest(requestId: String) {
            startRequests.remove(requestId)
        }
    }
}
