/*
 * Provides a Quick Settings tile that shows and toggles the VPN tunnel. When the tunnel is
 * running, a click sends a STOP intent to DrataLiaVpnService. Otherwise the click raises a connect
 * flag in QuickTileActionBridge and opens MainActivity. The tile refreshes when it is added, when
 * it starts listening, after a stop, and whenever the service's tunnel state listener fires.
 */
package ru.dratalia.vpn

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import ru.dratalia.vpn.core.tunnel.DrataLiaVpnService

class ProOnTileService : TileService() {

    override fun onCreate() {
        super.onCreate()
        // Updates are posted to the main looper, so they run on the main thread whichever thread
        // invokes the listener.
        val mainHandler = Handler(Looper.getMainLooper())
        DrataLiaVpnService.setTunnelStateListener {
            mainHandler.post { updateTile() }
        }
    }

    override fun onDestroy() {
        // Clearing the listener stops the service from calling back into this destroyed tile
        // service.
        DrataLiaVpnService.setTunnelStateListener(null)
        super.onDestroy()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        updateTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()

        // On a locked device, the click is deferred until the user unlocks.
        if (isLocked) {
            unlockAndRun { performUnlockedClick() }
        } else {
            performUnlockedClick()
        }
    }

    private fun performUnlockedClick() {
        if (DrataLiaVpnService.isTunnelRunning()) {
            val disconnectIntent = Intent(this, DrataLiaVpnService::class.java).apply {
                action = "ru.dratalia.vpn.STOP"
            }
            startService(disconnectIntent)
            // Passing false shows the tile as off at once, instead of reading isTunnelRunning
            // again.
            updateTile(active = false)
        } else {
            // The flag is raised before the launch, so it is already set when MainActivity starts.
            QuickTileActionBridge.requestConnect()
            try {
                openAppAndCollapse()
            } catch (_: Throwable) {
                // Opening the app failed, so drop the pending connect request.
                QuickTileActionBridge.consumeConnectRequest()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun openAppAndCollapse() {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // From Android 14, startActivityAndCollapse takes a PendingIntent. Older versions use the
        // deprecated Intent overload, which is why the deprecation warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val pendingIntent = PendingIntent.getActivity(
                this,
                TILE_CONNECT_REQUEST_CODE,
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            startActivityAndCollapse(pendingIntent)
        } else {
            startActivityAndCollapse(openAppIntent)
        }
    }

    private fun updateTile(active: Boolean? = null) {
        // qsTile is null while the tile is not bound, so nothing is updated then. A null active
        // argument means the live tunnel state is read.
        val tile = qsTile ?: return
        val isActive = active ?: DrataLiaVpnService.isTunnelRunning()

        tile.icon = Icon.createWithResource(this, R.drawable.ic_qs_proon)
        tile.label = QuickTileLocalization.string(this, R.string.quick_settings_tile_label)
        tile.state = if (isActive) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.contentDescription = QuickTileLocalization.string(
            this,
            R.string.quick_settings_tile_content_description
        )

        // subtitle needs API 29 and stateDescription needs API 30. Both show the same on/off text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = QuickTileLocalization.string(
                this,
                if (isActive) R.string.quick_settings_tile_on else R.string.quick_settings_tile_off
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tile.stateDescription = QuickTileLocalization.string(
                this,
                if (isActive) R.string.quick_settings_tile_on else R.string.quick_settings_tile_off
            )
        }

        tile.updateTile()
    }

    companion object {
        private const val TILE_CONNECT_REQUEST_CODE = 3107
    }
}
