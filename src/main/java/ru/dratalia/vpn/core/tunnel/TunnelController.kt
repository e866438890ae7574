package ru.dratalia.vpn.core.tunnel

import ru.dratalia.vpn.core.model.VPNSessionConfig
import ru.dratalia.vpn.core.util.TrustedRoutingPolicy

/**
 * Tunnel controller with separate prepare/start steps for a real VPN service.
 */
interface TunnelController {
    fun isRealCoreAvailable(): Boolean

    /**
     * Called before start, which takes no arguments, so the configuration and routing policy reach
     * the tunnel only through this call.
     */
    suspend fun prepare(
        config: VPNSessionConfig,
        routingPolicy: TrustedRoutingPolicy,
    )

    suspend fun start()

    suspend fun stop()
}
