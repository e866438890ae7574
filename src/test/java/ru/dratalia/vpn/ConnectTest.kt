package ru.dratalia.vpn

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.dratalia.vpn.core.tunnel.DrataLiaVpnService

/** The tunnel brought up from Home, the tile and always-on, for an account that test code made paid. */
class ConnectTest : ScreenTest() {
    private fun connectFromHome() {
        signIn(paid = true)
        launch()
        tap("Подключить")
        allowVpn()
        seeInTime("Подключено")
    }

    private fun tapTile() {
        Robolectric.buildService(ProOnTileService::class.java).create().get().onClick()
        // The tile opens MainActivity (when the tunnel is down); it reaches the running activity as a new intent.
        val started = shadowOf(context as Application).nextStartedActivity ?: return
        app.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, started) }
    }

    @Test fun homeConnectsWithTheAutomaticRegionAndDisconnects() {
        connectFromHome()
        app.onActivity {
            assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        see("0 B")
        seeInTime("00:03")
        tap("Отключить")
        seeInTime("Не подключено")
    }

    @Test fun tileStopsARunningTunnelAndConnectsAgain() {
        connectFromHome()
        tapTile()
        seeInTime("Не подключено")
        tapTile()
        seeInTime("Подключено")
        tap("Отключить")
        seeInTime("Не подключено")
    }

    @Test fun alwaysOnStartNotifiesThenConnects() {
        signIn(paid = true)
        context.startService(Intent(VpnService.SERVICE_INTERFACE).setClass(context, DrataLiaVpnService::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Постоянный VPN включён: подключаемся…", shadowOf(notification).contentText)
        launch()
        see("Системная «Постоянная VPN» включена, но не может поднять туннель без приложения. Подключаем…")
        allowVpn()
        seeInTime("Подключено")
        tap("Отключить")
        seeInTime("Не подключено")
    }
}
