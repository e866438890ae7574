/*
 * Holds a one-shot connect flag: the tile sets it, and one consumeConnectRequest call reads and
 * clears it.
 */
package ru.dratalia.vpn

import java.util.concurrent.atomic.AtomicBoolean

object QuickTileActionBridge {
    private val connectRequested = AtomicBoolean(false)

    fun requestConnect() {
        connectRequested.set(true)
    }

    fun consumeConnectRequest(): Boolean = connectRequested.getAndSet(false)
}
