package ru.dratalia.vpn.core.state

import ru.dratalia.vpn.core.model.VPNLocation

// Локации без измеренного пинга идут после измеренных.
internal val UnmeasuredLast = compareBy<VPNLocation> { it.pingMs == null }
