package ru.dratalia.vpn.core.state

import kotlinx.coroutines.delay
import ru.dratalia.vpn.core.tunnel.SingBoxEngine

private suspend fun awaitAutoHealthyDelay(): Int? {
    // Polls every 200 ms with no upper bound until a value appears.
    while (SingBoxEngine.autoHealthyDelay == null) {
        delay(200L)
    }
    return SingBoxEngine.autoHealthyDelay
}
