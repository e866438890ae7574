/*
 * Hosts the Compose UI and routes outside requests into VpnViewModel. onCreate sets up analytics
 * and gives the view model a permission gate bound to this activity. It then handles the launch
 * intent's deep link and any pending tile or always-on connect request before content is set.
 * onNewIntent and onResume repeat these checks, so requests arriving later still reach the view
 * model.
 */
package ru.dratalia.vpn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.analytics.AppAnalytics
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.tunnel.ActivityVpnPermissionGate
import ru.dratalia.vpn.core.tunnel.AlwaysOnRequest

class MainActivity : ComponentActivity() {

    private val viewModel: VpnViewModel by viewModels()

    private lateinit var vpnPermissionGate: ActivityVpnPermissionGate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        DebugHarness.install(intent)

        AppAnalytics.configure(
            this,
            sink = if (DebugHarness.isScreenshotMode) null else FirebaseAnalyticsSink(this),
        )

        vpnPermissionGate = ActivityVpnPermissionGate(this)
        // Attached before the deep-link and connect handling below, which call into the view
        // model.
        viewModel.attachVpnPermission(vpnPermissionGate)

        handleDeepLink(intent)
        handleQuickTileConnectRequest()

        askNotificationPermissionOnFirstConnect()

        setContent {
            DrataLiaRoot(viewModel = viewModel)
        }
    }

    /** Разрешение на уведомления просим один раз, при первом подключении. */
    private val notificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}

    private fun askNotificationPermissionOnFirstConnect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // В скриншот-режиме разрешение не запрашиваем.
        if (DebugHarness.isScreenshotMode) return

        val prefs = getSharedPreferences("ui_hints", MODE_PRIVATE)
        // The flag is written only once a connection starts, so a true value means the prompt was
        // already launched in an earlier run.
        if (prefs.getBoolean("notification_permission_asked", false)) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return

        lifecycleScope.launch {
            // Suspends until the state first becomes Connecting; the wait is tied to
            // lifecycleScope, so it ends unfinished if the activity is destroyed first.
            viewModel.connectionState.first { it is VPNConnectionState.Connecting }
            prefs.edit().putBoolean("notification_permission_asked", true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleDeepLink(intent)
        handleQuickTileConnectRequest()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onForeground()
        // Checked again on every resume, so a request set while the activity was in the background
        // is picked up on return.
        handleQuickTileConnectRequest()
    }

    private fun handleDeepLink(intent: Intent?) {
        // Every intent with a data URI is forwarded as a string, with no filtering here.
        intent?.data?.toString()?.let { viewModel.handlePaymentDeepLink(it) }
    }

    /**
     * Подключается по запросу из QS‑плитки, а также по запросу always-on
     * (кроме скриншот-режима).
     */
    private fun handleQuickTileConnectRequest() {
        // The two checks are independent, so both connect calls can run in one pass.
        if (QuickTileActionBridge.consumeConnectRequest()) {
            viewModel.connectFromQuickSettingsTile()
        }
        if (!DebugHarness.isScreenshotMode && AlwaysOnRequest.consume(this)) {
            viewModel.connectFromAlwaysOn()
        }
    }
}
