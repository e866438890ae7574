/*
 * Rebuilds a sing-box JSON config from an input object, keeping only proxy outbounds that pass
 * type, server and tag checks, and taking nothing else from the input except hints for choosing
 * the final outbound. buildBaseConfig filters concrete outbounds first. It then trims selector and
 * urltest groups to the members that survived and picks a final tag. It wraps the result in fixed
 * DNS servers, a TUN inbound, direct and block outbounds and a fixed rule list. The trusted path
 * passes that base config to SingBoxRouting.applyRoutingPlan. Input over the size cap, or with no
 * usable proxy outbound, fails with IllegalArgumentException.
 */
package ru.dratalia.vpn.core.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

object SingBoxConfigSanitizer {
    /**
     * Cap of 1 MiB, checked against the UTF-8 size of the serialized input, not the original text.
     */
    private const val MAX_CONFIG_BYTES = 1024 * 1024
    const val VPN_MTU = 1400
    private const val BLOCK_TAG = "block"
    private const val DIRECT_TAG = "direct"
    private const val DNS_BOOTSTRAP_TAG = "dns-bootstrap"
    private const val DNS_REMOTE_TAG = "dns-remote"
    /**
     * These types are also in the allowed list, so groups pass safeOutbound and are trimmed later
     * by safeOutboundGroup.
     */
    private val GROUP_OUTBOUND_TYPES = setOf("selector", "urltest")
    private val ALLOWED_PROXY_OUTBOUND_TYPES = setOf("vless", "vmess", "trojan", "shadowsocks", "hysteria2", "tuic", "wireguard", "socks", "http", "selector", "urltest")
    /**
     * Input outbounds using these tags are dropped, so they cannot clash with the utility
     * outbounds and DNS servers added by this object.
     */
    private val RESERVED_OUTBOUND_TAGS = setOf(DIRECT_TAG, BLOCK_TAG, DNS_BOOTSTRAP_TAG, DNS_REMOTE_TAG)

    /**
     * Untrusted input gets no extra smart DNS rule and no routing plan on top of the base config.
     */
    internal fun sanitizeUntrusted(input: JsonObject): JsonObject {
        return buildBaseConfig(trustedSmartDns = false, input = input)
    }

    /**
     * The extra DNS rule in safeDns is enabled only for the SMART plan; every plan still goes
     * through applyRoutingPlan.
     */
    internal fun sanitizeForTrustedLocalPlan(input: JsonObject, policy: TrustedRoutingPolicy): JsonObject {
        val config = buildBaseConfig(trustedSmartDns = policy.plan == TrustedRoutingPolicy.Plan.SMART, input = input)
        return SingBoxRouting.applyRoutingPlan(config, policy.plan.apiValue, policy.proxyDomains)
    }

    private fun buildBaseConfig(trustedSmartDns: Boolean, input: JsonObject): JsonObject {
        val rawSize = input.toString().toByteArray(Charsets.UTF_8).size
        // require throws IllegalArgumentException, the same type as the missing-proxy failure
        // below.
        require(rawSize <= MAX_CONFIG_BYTES) { "Слишком большой sing-box конфиг" }
        val route = input["route"] as? JsonObject
        val rawOutbounds = input["outbounds"] as? JsonArray
        // Non-object entries are skipped, and a missing or non-array "outbounds" gives an empty
        // list, which ends in the throw below.
        val safeOutbounds = rawOutbounds
            ?.filterIsInstance<JsonObject>()
            .orEmpty()
            .mapNotNull { safeOutbound(it) }
        val concreteOutbounds = safeOutbounds
            .filter { string(it, "type").lowercase() !in GROUP_OUTBOUND_TYPES }
        // Example: concrete tags {"a","b"} and a group listing ["a","x","a"] leave that group with
        // only ["a"].
        val availableProxyTags = concreteOutbounds.map { string(it, "tag") }.toSet()
        // Groups are kept only when they still reference at least one concrete outbound
        val outbounds = safeOutbounds
            .mapNotNull { safeOutboundGroup(it, availableProxyTags) }
            .toMutableList()
        // toSet keeps input order, so firstOrNull below picks the first surviving outbound, which
        // may be a group.
        val proxyTags = outbounds
            .map { string(it, "tag") }
            .filter { it.isNotBlank() }
            .toSet()
        // Order: route.final, then the input's dns-remote detour, then the first proxy tag; with
        // none left the config is rejected.
        val requestedFinal = preferredProxyTag(input, route, proxyTags)
            ?: proxyTags.firstOrNull()
            ?: throw IllegalArgumentException("В конфиге нет рабочего proxy outbound")
        val dns = safeDns(final = requestedFinal, trustedSmartDns = trustedSmartDns)
        // Utility outbounds are appended after filtering, so they skip the checks and always come
        // after the proxies.
        addUtilityOutbound(outbounds, type = "direct", tag = DIRECT_TAG)
        addUtilityOutbound(outbounds, type = "block", tag = BLOCK_TAG)
        // Rules match in order: DNS traffic is hijacked first, port 853 goes through the chosen
        // proxy, service suffixes go direct, and QUIC and UDP 443 are blocked.
        val rules = buildList {
            add(buildJsonObject {
                put("protocol", JsonPrimitive("dns"))
                put("action", JsonPrimitive("hijack-dns"))
            })
            add(buildJsonObject {
                put("port", JsonPrimitive(53))
                put("action", JsonPrimitive("hijack-dns"))
            })
            add(buildJsonObject {
                put("port", JsonPrimitive(853))
                put("outbound", JsonPrimitive(requestedFinal))
            })
            add(buildJsonObject {
                put("domain_suffix", JsonArray(SingBoxRouting.SERVICE_DIRECT_SUFFIXES.map { JsonPrimitive(it) }))
                put("outbound", JsonPrimitive(DIRECT_TAG))
            })
            add(buildJsonObject {
                put("protocol", JsonPrimitive("quic"))
                put("outbound", JsonPrimitive(BLOCK_TAG))
            })
            add(buildJsonObject {
                put("network", JsonPrimitive("udp"))
                put("port", JsonPrimitive(443))
                put("outbound", JsonPrimitive(BLOCK_TAG))
            })
        }
        return buildJsonObject {
            put("log", buildJsonObject {
                put("level", JsonPrimitive("warn"))
                put("timestamp", JsonPrimitive(true))
            })
            put("dns", dns)
            put("inbounds", JsonArray(listOf(safeTunInbound())))
            put("outbounds", JsonArray(outbounds))
            put("route", buildJsonObject {
                put("rules", JsonArray(rules))
                put("final", JsonPrimitive(requestedFinal))
                put("auto_detect_interface", JsonPrimitive(true))
                // Outbound server names are resolved by the bootstrap server, which uses the
                // direct outbound and so does not depend on any proxy.
                put("default_domain_resolver", JsonPrimitive(DNS_BOOTSTRAP_TAG))
            })
        }
    }

    /**
     * A candidate is accepted only if it names a kept outbound, so a final pointing at a dropped
     * or renamed outbound falls through to null.
     */
    private fun preferredProxyTag(input: JsonObject, route: JsonObject?, proxyTags: Set<String>): String? {
        val routeFinal = route?.let { string(it, "final") }
        if (routeFinal != null && routeFinal in proxyTags) return routeFinal

        val dnsDetour = (input["dns"] as? JsonObject)
            ?.let { it["servers"] as? JsonArray }
            ?.filterIsInstance<JsonObject>()
            ?.firstOrNull { string(it, "tag") == DNS_REMOTE_TAG }
            ?.let { string(it, "detour") }
        return dnsDetour?.takeIf { it in proxyTags }
    }

    /**
     * A kept outbound is returned unchanged, and lowercasing applies only to the checks, so
     * "Direct" or "US-Expired" tags are rejected too.
     */
    private fun safeOutbound(raw: JsonObject): JsonObject? {
        val type = string(raw, "type").lowercase()
        if (type !in ALLOWED_PROXY_OUTBOUND_TYPES) {
            return null
        }
        val server = string(raw, "server").lowercase()
        // Exact string match only: other loopback or wildcard spellings are not caught here.
        if (server in setOf("0.0.0.0", "127.0.0.1", "::", "::1")) return null
        val tag = string(raw, "tag").lowercase()
        if (tag.isBlank() || tag in RESERVED_OUTBOUND_TAGS) return null
        if ("expired" in tag || "истекла" in tag) return null
        return raw
    }

    /**
     * Non-group outbounds pass through as they are; a group that has no surviving member returns
     * null and is removed.
     */
    private fun safeOutboundGroup(raw: JsonObject, concreteOutbounds: Set<String>): JsonObject? {
        val type = string(raw, "type").lowercase()
        if (type !in GROUP_OUTBOUND_TYPES) return raw
        val outbounds = (raw["outbounds"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content }
            ?.filter { it in concreteOutbounds }
            ?.distinct()
            .orEmpty()
        if (outbounds.isEmpty()) return null
        return buildJsonObject {
            // Every other field is copied, while "outbounds" and "default" are rebuilt below from
            // the filtered members.
            raw.forEach { (name, value) ->
                if (name != "outbounds" && name != "default") put(name, value)
            }
            put("outbounds", JsonArray(outbounds.map { JsonPrimitive(it) }))
            val defaultOutbound = string(raw, "default")
            // A default pointing at a removed member is dropped instead of being kept dangling.
            if (defaultOutbound in outbounds) {
                put("default", JsonPrimitive(defaultOutbound))
            }
        }
    }

    /**
     * Mutates the caller's list in place.
     */
    private fun addUtilityOutbound(outbounds: MutableList<JsonObject>, type: String, tag: String) {
        outbounds.add(buildJsonObject {
            put("type", JsonPrimitive(type))
            put("tag", JsonPrimitive(tag))
        })
    }

    private fun safeTunInbound(): JsonObject {
        return buildJsonObject {
            put("type", JsonPrimitive("tun"))
            put("tag", JsonPrimitive("tun-in"))
            put("address", JsonArray(listOf(JsonPrimitive("172.19.0.1/30"), JsonPrimitive("fd00::1/64"))))
            put("mtu", JsonPrimitive(VPN_MTU))
            put("auto_route", JsonPrimitive(true))
            put("strict_route", JsonPrimitive(true))
            put("stack", JsonPrimitive("system"))
            put("sniff", JsonPrimitive(true))
            put("sniff_override_destination", JsonPrimitive(false))
        }
    }

    /**
     * The bootstrap server resolves over direct, the DoH server goes through the chosen final
     * proxy, and unmatched queries use the remote server.
     */
    private fun safeDns(final: String, trustedSmartDns: Boolean): JsonObject {
        return buildJsonObject {
            put("servers", JsonArray(listOf(
                buildJsonObject {
                    put("tag", JsonPrimitive(DNS_BOOTSTRAP_TAG))
                    put("address", JsonPrimitive("1.1.1.1"))
                    put("detour", JsonPrimitive(DIRECT_TAG))
                },
                buildJsonObject {
                    put("tag", JsonPrimitive(DNS_REMOTE_TAG))
                    put("address", JsonPrimitive("https://1.1.1.1/dns-query"))
                    put("detour", JsonPrimitive(final))
                },
            )))
            put("rules", JsonArray(buildList {
                add(buildJsonObject {
                    put("domain_suffix", JsonArray(SingBoxRouting.SERVICE_DIRECT_SUFFIXES.map { JsonPrimitive(it) }))
                    put("server", JsonPrimitive(DNS_BOOTSTRAP_TAG))
                })
                // An extra suffix resolves through the bootstrap server only on the trusted SMART
                // path.
                if (trustedSmartDns) {
                    add(buildJsonObject {
                        put("domain_suffix", JsonArray(listOf(JsonPrimitive("hik-connectru.com"))))
                        put("server", JsonPrimitive(DNS_BOOTSTRAP_TAG))
                    })
                }
            }))
            put("final", JsonPrimitive(DNS_REMOTE_TAG))
            put("strategy", JsonPrimitive("ipv4_only"))
        }
    }

    /**
     * A missing key or a non-primitive value gives ""; a JSON null gives the text "null".
     */
    private fun string(source: JsonObject, key: String): String {
        return (source[key] as? JsonPrimitive)?.content.orEmpty()
    }
}
