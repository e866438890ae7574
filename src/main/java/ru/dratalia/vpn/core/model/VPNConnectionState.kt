/*
 * Models the VPN connection as a closed set of states.
 */
package ru.dratalia.vpn.core.model

sealed class VPNConnectionState {
    data object Disconnected : VPNConnectionState()
    data object Connecting : VPNConnectionState()
    data object Connected : VPNConnectionState()
    /**
     * Only the error state carries data, its message.
     */
    data class Error(val message: String) : VPNConnectionState()
}
