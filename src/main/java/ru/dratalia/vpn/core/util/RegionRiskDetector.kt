/*
 * Estimates a risk level from the device's locale country, falling back to its time zone, and
 * turns AUTO stealth mode into a concrete mode by that level. Each property is recomputed on every
 * read, so results follow locale or time zone changes.
 */
package ru.dratalia.vpn.core.util

import java.util.Locale
import java.util.TimeZone

import ru.dratalia.vpn.core.model.StealthMode

/**
 * Оценка регуляторного риска по локали/часовому поясу устройства.
 */
object RegionRiskDetector {

    private val high = setOf("RU", "BY", "IR", "CN", "TM", "UZ", "KP", "CU", "SY", "AE")

    private val medium = setOf(
        "KZ", "KG", "TJ", "AZ", "TR", "PK", "EG", "SA", "IQ", "VN", "TH", "ID", "IN",
    )

    val detectedRegionCode: String get() {
        val country = Locale.getDefault().country?.uppercase(Locale.US).orEmpty()
        // Any two-letter locale country wins, even one outside both sets; the time zone is read
        // only otherwise.
        if (country.length == 2) return country
        val tz = TimeZone.getDefault().id.uppercase(Locale.US)
        return when {
            // For example, "Europe/Moscow" uppercases to contain MOSCOW and yields RU.
            tz.contains("MOSCOW") || tz.contains("SAMARA") || tz.contains("YEKATERINBURG") -> "RU"
            tz.contains("SHANGHAI") || tz.contains("URUMQI") -> "CN"
            tz.contains("TEHRAN") -> "IR"
            tz.contains("MINSK") -> "BY"
            else -> "XX"
        }
    }

    val risk: RegionRisk get() {
        val code = detectedRegionCode
        return when {
            code in high -> RegionRisk.HIGH
            code in medium -> RegionRisk.MEDIUM
            // An unknown region is treated as medium rather than low.
            code == "XX" -> RegionRisk.MEDIUM
            else -> RegionRisk.LOW
        }
    }

    fun resolvedStealth(mode: StealthMode): StealthMode {
        // Explicitly chosen modes pass through unchanged.
        if (mode != StealthMode.AUTO) return mode
        return when (risk) {
            RegionRisk.HIGH -> StealthMode.MAX
            RegionRisk.MEDIUM -> StealthMode.BALANCED
            RegionRisk.LOW -> StealthMode.STANDARD
        }
    }

    val summaryLine: String get() = "Регион $detectedRegionCode · риск ${risk.label}"
}
