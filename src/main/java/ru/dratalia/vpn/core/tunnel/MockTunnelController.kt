/*
 * Simulates a tunnel controller with no real core: isRealCoreAvailable reports false, prepare
 * stores the config and waits 200 ms, start waits 800 ms, and stop clears the config.
 */
package ru.dratalia.vpn.core.tunnel

import kotlinx.coroutines.delay
import ru.dratalia.vpn.core.model.VPNSessionConfig
import ru.dratalia.vpn.core.util.TrustedRoutingPolicy

class MockTunnelController : TunnelController {
    private var prepared: VPNSessionConfig? = null
    override fun isRealCoreAvailable(): Boolean = false

    override suspend fun prepare(config: VPNSessionConfig, routingPolicy: TrustedRoutingPolicy) {
        prepared = config
        delay(200)
    }

    override suspend fun start() {
        delay(800)
    }

    override suspend fun stop() {
        prepared = null
    }
}
