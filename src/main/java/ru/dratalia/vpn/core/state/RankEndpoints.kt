package ru.dratalia.vpn.core.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import ru.dratalia.vpn.core.util.ServerPing

/** Races a TCP probe per endpoint in parallel and returns them latency-ranked
 *  (reachable first, fastest first). Caps in-flight probes at 10. */
internal suspend fun CoroutineScope.rankEndpoints(endpoints: List<Pair<String, Int>>): List<Pair<String, Int>> {
    // At most 10 probes run at once.
    val gate = Semaphore(10)
    // Null latency sorts last; the sort is stable, so ties keep input order.
    return endpoints.map { e ->
        async(Dispatchers.IO) { gate.withPermit { e to ServerPing.tcpMs(e.first, e.second, 1_200) } }
    }.awaitAll().sortedBy { it.second ?: Int.MAX_VALUE }.map { it.first }
}
