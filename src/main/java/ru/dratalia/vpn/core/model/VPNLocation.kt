/*
 * Models a VPN server location decoded with kotlinx.serialization from snake_case keys, where
 * every field but id has a default so partial payloads still decode. The derived properties turn
 * the raw health string, ping and active flag into a title, a status label and a health flag. They
 * compare health case-insensitively against the same three "down" words.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VPNLocation(
    val id: String,
    val country: String? = null,
    val role: String? = null,
    val group: String? = null,
    @SerialName("health_status") val healthStatus: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    val priority: Int = 0,
    @SerialName("ping_ms") val pingMs: Int? = null,
    @SerialName("load_percent") val loadPercent: Int? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("stealth_ready") val stealthReady: Boolean = false,
    @SerialName("recommended_for_blocks") val recommendedForBlocks: Boolean = false,
    val host: String? = null,
    val port: Int? = null,
) {
    /**
     * Returns a copy that drops reachability data: a down-like status is kept but lowercased, and
     * anything else (null, "healthy", "degraded") becomes "unknown". Ping is cleared, so
     * statusLabel falls back to the status-based labels.
     */
    fun withoutVerifiedReachability(): VPNLocation {
        val normalizedHealth = healthStatus?.lowercase().orEmpty()
        return copy(
            healthStatus = if (normalizedHealth in listOf("down", "offline", "unreachable")) {
                normalizedHealth
            } else {
                "unknown"
            },
            pingMs = null,
        )
    }

    val displayTitle: String get() {
        val cleanName = displayName?.trim().orEmpty()
        // A non-blank display name wins, after trimming; otherwise the title is a flag plus a
        // Russian country name.
        if (cleanName.isNotEmpty()) return cleanName

        val flag = when (country?.lowercase()) {
            "ru" -> "🇷🇺"
            "nl" -> "🇳🇱"
            "pl" -> "🇵🇱"
            "lv" -> "🇱🇻"
            "de" -> "🇩🇪"
            "se" -> "🇸🇪"
            "at" -> "🇦🇹"
            "us" -> "🇺🇸"
            "gb" -> "🇬🇧"
            else -> "🌐"
        }
        // An unlisted code shows the raw country string, or the id when country is null, e.g.
        // country "fi" gives "🌐 fi".
        val countryName = when (country?.lowercase()) {
            "ru" -> "Россия"
            "nl" -> "Нидерланды"
            "pl" -> "Польша"
            "lv" -> "Латвия"
            "de" -> "Германия"
            "se" -> "Швеция"
            "at" -> "Австрия"
            "us" -> "США"
            "gb" -> "Великобритания"
            else -> country ?: id
        }
        return "$flag $countryName"
    }

    val statusLabel: String get() {
        // Branch order matters: a down status beats a known ping, and a ping beats "degraded".
        return when {
            healthStatus?.lowercase() in listOf("down", "offline", "unreachable") -> "Недоступен · Н/Д"
            pingMs != null -> "$pingMs ms"
            healthStatus?.lowercase() == "degraded" -> "Нагрузка"
            isActive -> "Н/Д"
            else -> "Недоступен · Н/Д"
        }
    }

    /**
     * A null or "degraded" status still counts as healthy while the location is active.
     */
    val isHealthy: Boolean get() {
        return isActive && healthStatus?.lowercase() !in listOf("down", "offline", "unreachable")
    }

    /** Почему сервер нельзя выбрать (подсказка у недоступной строки). */
    val availabilityHint: String
        get() = if (isActive) "сервер не отвечает, выберите другой" else "сервер временно отключён"
}
