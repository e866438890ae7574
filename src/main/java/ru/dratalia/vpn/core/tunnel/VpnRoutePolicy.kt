package ru.dratalia.vpn.core.tunnel

/**
 * One source for the TUN interface addresses, DNS servers and routes.
 */
object VpnRoutePolicy {
    data class Prefix(val address: String, val prefixLength: Int)

    val interfaceAddresses = listOf(
        Prefix(address = "172.19.0.1", prefixLength = 30),
        Prefix(address = "fd00::1", prefixLength = 64),
    )
    val dnsServers = listOf("172.19.0.2", "fd00::2")
    /**
     * Zero-length prefixes send all IPv4 and IPv6 traffic into the tunnel.
     */
    val routes = listOf(
        Prefix(address = "0.0.0.0", prefixLength = 0),
        Prefix(address = "::", prefixLength = 0),
    )
}
