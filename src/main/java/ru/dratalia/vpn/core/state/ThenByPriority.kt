/*
 * Extends a comparator so ties are broken by ascending location priority.
 */
package ru.dratalia.vpn.core.state

import ru.dratalia.vpn.core.model.VPNLocation

internal fun Comparator<VPNLocation>.thenByPriority(): Comparator<VPNLocation> =
    Comparator { a, b ->
        val base = this@thenByPriority.compare(a, b)
        if (base != 0) base else a.priority.compareTo(b.priority)
    }
