/*
 * Holds a routing plan and its proxy domain list, built only through the companion factories, so
 * the sites plan always carries a non-empty normalized list while the full and smart plans carry
 * none.
 */
package ru.dratalia.vpn.core.util

/** Намерение маршрутизации без I/O. */
class TrustedRoutingPolicy private constructor(
    val plan: Plan,
    val proxyDomains: List<String>,
) {
    /**
     * apiValue is the string each plan maps to; SITES maps to "whitelist" rather than to its own
     * name.
     */
    enum class Plan(val apiValue: String) {
        FULL("full"),
        SMART("smart"),
        SITES("whitelist"),
    }

    companion object {
        fun full() = TrustedRoutingPolicy(Plan.FULL, emptyList())

        fun smart() = TrustedRoutingPolicy(Plan.SMART, emptyList())

        fun sites(proxyDomains: List<String>): TrustedRoutingPolicy {
            val domains = SingBoxRouting.normalizeSuffixes(proxyDomains)
            // The check runs after normalization, so the normalized list must be non-empty;
            // otherwise require throws IllegalArgumentException.
            require(domains.isNotEmpty()) { "Для режима «По сайтам» нужен хотя бы один домен" }
            return TrustedRoutingPolicy(Plan.SITES, domains)
        }
    }
}
