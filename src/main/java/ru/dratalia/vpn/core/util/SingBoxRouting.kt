/*
 * Rewrites the route section of a sing-box config for the "smart" and "whitelist" plans and leaves
 * any other plan untouched. applyRoutingPlan finds the proxy tag, drops earlier domain rules that
 * point at direct or that tag, adds the plan's rules after the last DNS/QUIC guard rule, and sets
 * route.final. normalizeHost and normalizeSuffixes clean the user's domains for whitelist rules. A
 * new JsonObject is built and returned each time the config is changed.
 */
package ru.dratalia.vpn.core.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Трансформации sing-box конфига под план маршрутизации.
 */
object SingBoxRouting {
    /** Хост Hik Connect: в режиме smart идёт напрямую, мимо туннеля. */
    const val HIK_CONNECT_DOMAIN = "hik-connectru.com"

    // Сервисные домены с прямым выходом; такие правила сохраняются при слиянии.
    internal val SERVICE_DIRECT_SUFFIXES = listOf(
        "service-one.example",
        "service-two.example",
        "service-three.example",
    )

    /**
     * Matched as plain suffixes; RU_REGEX covers the same zones as regexes, and in smart mode both
     * go direct.
     */
    private val RU_SUFFIXES = listOf("ru", "su", "xn--p1ai")
    private val RU_REGEX = listOf(".*\\.ru$", ".*\\.su$", ".*\\.xn--p1ai$")

    private val RU_SERVICE_SUFFIXES = listOf(
        "vk.com", "vk.me", "userapi.com",
        "yandex.net", "yastatic.net", "yandex.com",
        "ok.ru", "mail.ru",
        "portal-one.example", "portal-two.example", "portal-three.example",
        "mycdn.me", "my.com",
        "mts.ru", "megafon.ru", "beeline.ru",
    )

    /** Push-домены — напрямую. */
    private val PUSH_DIRECT_SUFFIXES = listOf(
        "push.apple.com",
        "api.push.apple.com",
        "mtalk.google.com",
    )

    /**
     * In whitelist mode with no usable domains, the original config comes back unchanged, even if
     * old rules would otherwise have been removed.
     */
    fun applyRoutingPlan(
        config: JsonObject,
        plan: String,
        proxyDomains: List<String>,
    ): JsonObject {
        // Case and surrounding spaces are ignored, so " Smart " counts as smart.
        val normalized = plan.trim().lowercase()
        if (normalized != "smart" && normalized != "whitelist") return config

        val route = config["route"] as? JsonObject ?: JsonObject(emptyMap())
        val proxyTag = resolveProxyTag(config, route)
        // Removing old direct/proxy domain rules lets a plan be applied again without piling up
        // rules. Rules with other outbounds and the exact service direct rule are kept. Entries
        // that are not objects are dropped.
        val routeRules = (route["rules"] as? JsonArray)?.filterIsInstance<JsonObject>()
            ?.filterNot { rule ->
                val outbound = (rule["outbound"] as? JsonPrimitive)?.content
                (rule.containsKey("domain_suffix") || rule.containsKey("domain_regex") || rule.containsKey("domain")) &&
                    (outbound == "direct" || outbound == proxyTag) &&
                    !isServiceDirectRule(rule)
            }.orEmpty().toMutableList()

        if (normalized == "smart") {
            val hikRule = JsonObject(
                mapOf(
                    "domain_suffix" to JsonArray(listOf(JsonPrimitive(HIK_CONNECT_DOMAIN))),
                    "outbound" to JsonPrimitive("direct"),
                ),
            )
            // If there is no DNS rule, indexOfLast gives -1 and the rule goes to index 0.
            val hikDnsIndex = routeRules.indexOfLast { isDnsTransportRule(it) }
            routeRules.add(hikDnsIndex + 1, hikRule)
        }

        // This runs after the Hik rule is inserted. For [dns, other], the Hik rule lands at 1, and
        // the plan rules are also inserted at 1, ahead of it.
        val transportGuardIndex = routeRules.indexOfLast { isTransportGuardRule(it) }
        val routeInsertIndex = if (transportGuardIndex >= 0) transportGuardIndex + 1 else 0

        // Smart sends unmatched traffic to the proxy. Whitelist switches final to direct, so only
        // the listed domains use the proxy.
        var finalOutbound = proxyTag
        val proxyRules = when (normalized) {
            "whitelist" -> {
                val suffixes = normalizeSuffixes(proxyDomains)
                if (suffixes.isEmpty()) return config
                finalOutbound = "direct"
                // For example, 95 domains become three rules of 40, 40 and 15, each sent to
                // proxyTag.
                val proxyChunks = suffixes.chunked(40).map { chunk ->
                    JsonObject(
                        mapOf(
                            "domain_suffix" to chunk.toStringArray(),
                            "outbound" to JsonPrimitive(proxyTag),
                        ),
                    )
                }
                val pushRule = JsonObject(
                    mapOf(
                        "domain_suffix" to PUSH_DIRECT_SUFFIXES.toStringArray(),
                        "outbound" to JsonPrimitive("direct"),
                    ),
                )
                proxyChunks + pushRule
            }
            else -> listOf(
                JsonObject(
                    mapOf(
                        "domain_suffix" to RU_SUFFIXES.toStringArray(),
                        "outbound" to JsonPrimitive("direct"),
                    ),
                ),
                JsonObject(
                    mapOf(
                        "domain_regex" to RU_REGEX.toStringArray(),
                        "outbound" to JsonPrimitive("direct"),
                    ),
                ),
                JsonObject(
                    mapOf(
                        "domain_suffix" to RU_SERVICE_SUFFIXES.toStringArray(),
                        "outbound" to JsonPrimitive("direct"),
                    ),
                ),
                JsonObject(
                    mapOf(
                        "domain_suffix" to PUSH_DIRECT_SUFFIXES.toStringArray(),
                        "outbound" to JsonPrimitive("direct"),
                    ),
                ),
            )
        }

        routeRules.addAll(routeInsertIndex, proxyRules)

        // Other route keys are copied over; only rules and final are replaced.
        val newRoute = JsonObject(
            route.filterKeys { it != "rules" && it != "final" } +
                ("rules" to JsonArray(routeRules.toList())) +
                ("final" to JsonPrimitive(finalOutbound)),
        )

        return JsonObject(
            config.filterKeys { it != "route" } + ("route" to newRoute),
        )
    }

    private fun resolveProxyTag(config: JsonObject, route: JsonObject): String {
        val final = (route["final"] as? JsonPrimitive)?.content
        if (!final.isNullOrEmpty() && final != "direct" && final != "block") return final
        val outbounds = (config["outbounds"] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
        for (outbound in outbounds) {
            // An outbound without a type becomes "" and can still be chosen.
            val type = ((outbound["type"] as? JsonPrimitive)?.content ?: "").lowercase()
            if (type in setOf("direct", "block", "dns")) continue
            val server = (outbound["server"] as? JsonPrimitive)?.content
            if (server == "127.0.0.1") continue
            val tag = (outbound["tag"] as? JsonPrimitive)?.content
            if (!tag.isNullOrEmpty()) return tag
        }
        return "proxy"
    }

    private fun List<String>.toStringArray(): JsonArray =
        JsonArray(map { JsonPrimitive(it) })

    /** Сервисные DIRECT-правила не удаляем из route.rules при слиянии. */
    internal fun isServiceDirectRule(rule: JsonObject): Boolean {
        val outbound = (rule["outbound"] as? JsonPrimitive)?.content
        if (outbound != "direct") return false
        val suffixes = (rule["domain_suffix"] as? JsonArray)
            ?.map { (it as? JsonPrimitive)?.content }
            ?: return false
        // The list must match exactly, in the same order. Extra entries, a different order or
        // non-string items leave the rule unprotected.
        return suffixes == SERVICE_DIRECT_SUFFIXES
    }

    /**
     * Only a single primitive port matches, so a port given as an array is not seen as DNS.
     */
    private fun isDnsTransportRule(rule: JsonObject): Boolean = when {
        (rule["protocol"] as? JsonPrimitive)?.content == "dns" -> true
        (rule["action"] as? JsonPrimitive)?.content == "hijack-dns" -> true
        (rule["port"] as? JsonPrimitive)?.content in setOf("53", "853") -> true
        else -> false
    }

    private fun isTransportGuardRule(rule: JsonObject): Boolean = when {
        isDnsTransportRule(rule) -> true
        (rule["protocol"] as? JsonPrimitive)?.content == "quic" -> true
        (rule["network"] as? JsonPrimitive)?.content == "udp" &&
            (rule["port"] as? JsonPrimitive)?.content == "443" -> true
        else -> false
    }

    fun normalizeSuffixes(raw: List<String>): List<String> {
        return raw.mapNotNullTo(LinkedHashSet()) { normalizeHost(it) }.toList()
    }

    fun normalizeHost(raw: String): String? {
        val trimmed = raw.trim().lowercase()
        if (trimmed.isEmpty()) return null
        var value = trimmed
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore("/")
            .substringAfter("@")
            .substringBefore("?")
            .removePrefix("*.")
            .removePrefix(".")
            .removeSuffix(".")
            .removePrefix("www.")
        value = value.substringBefore(":")
        // Names without a dot, such as "localhost", are rejected.
        if (value.isEmpty() || !value.contains('.') || value.any(Char::isWhitespace)) return null
        return value
    }
}
