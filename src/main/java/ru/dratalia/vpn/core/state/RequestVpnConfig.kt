/*
 * Fetches the VPN configuration through the api client, adding no handling of its own.
 */
package ru.dratalia.vpn.core.state

import ru.dratalia.vpn.core.model.VPNConfig

internal suspend fun VpnAppState.requestVpnConfig(): VPNConfig =
    api.vpnConfig()
