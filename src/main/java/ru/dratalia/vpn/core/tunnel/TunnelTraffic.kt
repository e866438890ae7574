package ru.dratalia.vpn.core.tunnel

/** Latest traffic counters reported by sing-box; samples older than five seconds are not returned. */
class TunnelTraffic {
    data class Sample(val upload: Long, val download: Long, val sampledAt: Long)

    private var sample: Sample? = null
    private var active = true

    @Synchronized fun update(upload: Long, download: Long, now: Long) {
        // Negative counters are ignored, and nothing is stored after close.
        if (active && upload >= 0L && download >= 0L) {
            sample = Sample(upload = upload, download = download, sampledAt = now)
        }
    }

    @Synchronized fun read(now: Long): Sample? = sample?.takeIf {
        // A sample taken at 10_000 is returned up to now = 15_000, and null at 15_001 or for a now
        // before 10_000.
        active && now - it.sampledAt in 0..5_000L
    }

    @Synchronized fun close() {
        active = false
        sample = null
    }
}
