package ru.dratalia.vpn.core.state

import ru.dratalia.vpn.core.model.VPNConnectionState

/** True once a switch attempt has reached an outcome: Connected, Error or Disconnected. */
internal fun switchOutcome(state: VPNConnectionState): Boolean =
    state is VPNConnectionState.Connected ||
        state is VPNConnectionState.Error ||
        state is VPNConnectionState.Disconnected
