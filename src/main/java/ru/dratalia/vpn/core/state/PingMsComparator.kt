/*
 * Only where the wrapped comparator ties, orders locations by ascending ping; a null ping counts
 * as Int.MAX_VALUE, so it sorts last.
 */
package ru.dratalia.vpn.core.state

import java.util.Comparator
import ru.dratalia.vpn.core.model.VPNLocation

private class PingMsComparator(private val base: Comparator<VPNLocation>) : Comparator<VPNLocation> {
    override fun compare(a: VPNLocation, b: VPNLocation): Int {
        val c = base.compare(a, b)
        return if (c != 0) c else compareValues(a.pingMs ?: Int.MAX_VALUE, b.pingMs ?: Int.MAX_VALUE)
    }
}
