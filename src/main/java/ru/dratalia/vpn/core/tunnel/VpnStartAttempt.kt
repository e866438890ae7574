package ru.dratalia.vpn.core.tunnel

/** Stops a start attempt that finishes without having been acknowledged. */
class VpnStartAttempt {
    private var acknowledged = false
    private var finished = false

    fun markAcknowledged() {
        if (!finished) acknowledged = true
    }

    /**
     * Only the first call counts, and the callback runs only if no acknowledgment came first.
     */
    fun finish(stopUnacknowledgedStart: () -> Unit) {
        if (finished) return
        finished = true
        if (!acknowledged) stopUnacknowledgedStart()
    }
}
