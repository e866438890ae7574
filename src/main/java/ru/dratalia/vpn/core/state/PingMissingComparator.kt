/*
 * Orders locations so that those with a measured ping sort before those whose pingMs is null.
 */
package ru.dratalia.vpn.core.state

import java.util.Comparator
import ru.dratalia.vpn.core.model.VPNLocation

private class PingMissingComparator : Comparator<VPNLocation> {
    override fun compare(a: VPNLocation, b: VPNLocation): Int =
        compareValues(a.pingMs == null, b.pingMs == null)
}
