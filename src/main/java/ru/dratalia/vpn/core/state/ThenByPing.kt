/*
 * Extends a comparator so ties are broken by ascending ping, and a location with a null ping sorts
 * as the slowest.
 */
package ru.dratalia.vpn.core.state

import ru.dratalia.vpn.core.model.VPNLocation

internal fun Comparator<VPNLocation>.thenByPing(): Comparator<VPNLocation> =
    Comparator { a, b ->
        val base = this@thenByPing.compare(a, b)
        if (base != 0) base else (a.pingMs ?: Int.MAX_VALUE).compareTo(b.pingMs ?: Int.MAX_VALUE)
    }
