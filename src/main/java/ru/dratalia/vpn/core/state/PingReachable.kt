package ru.dratalia.vpn.core.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import ru.dratalia.vpn.core.util.ServerPing

/** TCP-probes every server in parallel, adding reachable ids to the shared set.
 *  Servers listed in `skipIds` are skipped. */
internal suspend fun CoroutineScope.pingReachable(
    endpoints: Map<String, Pair<String, Int>>,
    skipIds: Set<String>,
    reachableIds: MutableSet<String>,
) {
    // Adds happen after every probe finishes, on this coroutine alone, so the set gets no
    // concurrent writes; null latency means unreachable.
    endpoints.filterKeys { it !in skipIds }
        .map { (id, hp) -> async { id to ServerPing.tcpMs(hp.first, hp.second) } }
        .awaitAll()
        .forEach { (id, latencyMs) -> if (latencyMs != null) reachableIds.add(id) }
}
