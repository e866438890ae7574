/*
 * Risk levels whose Russian labels appear in RegionRiskDetector.summaryLine.
 */
package ru.dratalia.vpn.core.util

enum class RegionRisk(val label: String) {
    LOW("открытый"),
    MEDIUM("средний"),
    HIGH("ограниченный"),
}
