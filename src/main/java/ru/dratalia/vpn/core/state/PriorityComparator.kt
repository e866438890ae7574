/*
 * Only where the wrapped comparator ties, orders locations by ascending priority, so the base
 * comparator's nonzero result always takes precedence.
 */
package ru.dratalia.vpn.core.state

import java.util.Comparator
import ru.dratalia.vpn.core.model.VPNLocation

private class PriorityComparator(private val base: Comparator<VPNLocation>) : Comparator<VPNLocation> {
    override fun compare(a: VPNLocation, b: VPNLocation): Int {
        val c = base.compare(a, b)
        return if (c != 0) c else compareValues(a.priority, b.priority)
    }
}
