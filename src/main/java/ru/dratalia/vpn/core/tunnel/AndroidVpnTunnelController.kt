/*
 * Starts and stops the tunnel service for a session config saved by prepare. start needs a prior
 * prepare, an available native core and granted permission, then sanitizes the sing-box JSON for
 * the saved routing policy and sends it to DrataLiaVpnService in an intent tagged with a fresh
 * request id. It suspends until that id is acknowledged or 20 seconds pass, and it cancels the
 * request registration on every exit path.
 */
package ru.dratalia.vpn.core.tunnel

import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.withTimeout
import ru.dratalia.vpn.core.model.VPNSessionConfig
import ru.dratalia.vpn.core.util.SingBoxConfigSanitizer
import ru.dratalia.vpn.core.util.TrustedRoutingPolicy

/**
 * Фасад туннеля: разрешение → старт [DrataLiaVpnService] с полным session-config (uri + singbox JSON).
 */
class AndroidVpnTunnelController(
    private val context: Context,
    private val permissionGate: VpnPermissionGate,
) : TunnelController {
    private data class PreparedTunnel(
        val config: VPNSessionConfig,
        val routingPolicy: TrustedRoutingPolicy,
    )

    private var prepared: PreparedTunnel? = null

    override fun isRealCoreAvailable(): Boolean = SingBoxEngine.isNativeAvailable()

    override suspend fun prepare(config: VPNSessionConfig, routingPolicy: TrustedRoutingPolicy) {
        prepared = PreparedTunnel(config, routingPolicy)
    }

    override suspend fun start() {
        // prepared is null before prepare and after stop, so start fails with this message until
        // prepare runs again.
        val tunnel = prepared ?: error("Сначала войдите и выберите сервер (нет session-config)")
        val config = tunnel.config
        if (!SingBoxEngine.isNativeAvailable()) {
            error(
                "VPN-ядро не установлено (libbox.aar). Подключение без ядра отключено — интернет не будет оборван.",
            )
        }
        if (!permissionGate.ensureGranted()) {
            throw SecurityException("Нужно разрешение на VPN. Нажмите «Повторить» и выберите «ОК» в системном окне")
        }
        val json = SingBoxConfigSanitizer
            .sanitizeForTrustedLocalPlan(config.singboxConfig, tunnel.routingPolicy)
            .toString()
        // Rejects a sanitized config that is blank or an empty object before the service is
        // touched.
        if (json.isBlank() || json == "{}") {
            error("Пустой singbox_config от сервера")
        }

        val requestId = UUID.randomUUID().toString()
        // Registration comes first, so the id is already known before the intent that carries it
        // is sent.
        val acknowledged = DrataLiaVpnService.registerStartRequest(requestId)
        val intent = Intent(context, DrataLiaVpnService::class.java).apply {
            putExtra("start_request_id", requestId)
            putExtra("location_id", config.locationId)
            putExtra("vless_uri", config.vlessUri)
            putExtra("singbox_json", json)
        }
        val attempt = VpnStartAttempt()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            // withTimeout throws TimeoutCancellationException after 20,000 ms, which skips
            // markAcknowledged; the finally block still runs.
            withTimeout(20_000L) { acknowledged.await() }
            attempt.markAcknowledged()
        } finally {
            DrataLiaVpnService.cancelStartRequest(requestId)
            attempt.finish {
                // The cleanup block handed to the attempt sends the stop action and falls back to
                // stopService if that startService call throws.
                runCatching { context.startService(stopIntent()) }.onFailure {
                    runCatching { context.stopService(Intent(context, DrataLiaVpnService::class.java)) }
                }
            }
        }
    }

    override suspend fun stop() {
        context.startService(stopIntent())
        prepared = null
    }

    private fun stopIntent(): Intent = Intent(context, DrataLiaVpnService::class.java).apply {
        action = "ru.dratalia.vpn.STOP"
    }
}
