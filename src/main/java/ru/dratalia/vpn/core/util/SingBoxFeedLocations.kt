/*
 * Downloads a JSON proxy feed over HTTPS and turns its outbound list into location entries,
 * endpoint maps, and single-location or auto-selecting tunnel configs. fetchBody caps the body
 * size. For native subscription feeds it also rejects the device-limit placeholder and passes the
 * body through applyingOwnedAutoPolicy, which appends one selector tagged OWNED_AUTO_TAG listing
 * reality outbounds whose public keys the response header vouches for. autoMembers later reads
 * that selector back, so autoEndpoints and autoConfigFromFeedBody only ever use its members.
 * Location ids come either from resolveNodeId (catalog ids) or nativeId (hashes), and
 * focusedConfigFromFeedBody must use the same scheme that produced the id it is given.
 */
package ru.dratalia.vpn.core.util

import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.api.NativeSubscription
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.net.ServiceNetwork

object SingBoxFeedLocations {
    /**
     * The client starts from ServiceNetwork's bypassTunnelForService builder; the 35 s call
     * timeout bounds the whole request, including the separate 20 s connect and 30 s read windows.
     */
    private val http: OkHttpClient = ServiceNetwork.run { OkHttpClient.Builder().bypassTunnelForService() }
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        // Redirects are not followed, so feed requests and their device headers never reach
        // another URL.
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Returns the trimmed body or null. For non-feed URLs every failure becomes null; for feed
     * URLs exceptions, including the ApiException for non-2xx codes, are rethrown, but empty or
     * oversized bodies still give null.
     */
    suspend fun fetchBody(url: String, installationId: String? = null): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                // A non-https or unparsable URL throws inside runCatching before any network call,
                // so it takes the same null-or-rethrow path as other failures.
                require(URI(url).scheme == "https")
                val builder = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json, text/plain, */*")
                    .header("User-Agent", "singbox/1.12 ProONVPN/1.1.0 (android)")
                if (NativeSubscription.isFeedUrl(url)) {
                    // Feed requests must carry an installation id; a null or blank id fails here
                    // before the request is built.
                    require(!installationId.isNullOrBlank())
                    builder.header("X-HWID", installationId)
                    builder.header("X-Device-OS", "android")
                    builder.header("X-Device-Model", "ProONVPN/1.2.3")
                }
                val request = builder.get().build()
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        if (NativeSubscription.isFeedUrl(url)) {
                            throw ApiException(
                                "Не удалось загрузить серверы (HTTP ${response.code})",
                                response.code,
                            )
                        }
                        // This returns from the use lambda only, so the response is still closed.
                        return@use null
                    }
                    val source = response.body?.source()
                        ?: return@use null
                    // Bodies larger than 2 MiB are ignored.
                    if (source.request(2L * 1024L * 1024L + 1L)) {
                        return@use null
                    }
                    // A whitespace-only body is treated like a missing one.
                    val body = source.readUtf8().trim().ifEmpty { null } ?: return@use null
                    if (NativeSubscription.isFeedUrl(url)) {
                        // The placeholder check runs before the rewrite so a limit response is
                        // reported rather than turned into a feed with no auto selector.
                        if (deviceLimitReached(body)) {
                            throw ApiException(DEVICE_LIMIT_MESSAGE, 409)
                        }
                        // The body is reparsed and re-serialized here; malformed JSON throws and,
                        // being a feed URL, is rethrown to the caller.
                        applyingOwnedAutoPolicy(
                            body,
                            response.header(OWNED_AUTO_HEADER),
                        )
                    } else {
                        body
                    }
                }
            }.getOrElse { error ->
                if (NativeSubscription.isFeedUrl(url)) throw error
                // Non-feed URLs swallow every error from the block above.
                null
            }
        }

    /**
     * Sent with status 409 when deviceLimitReached matches a feed body.
     */
    const val DEVICE_LIMIT_MESSAGE =
        "Превышен лимит устройств. Отвяжите одно из устройств: Настройки → Устройства"

    /**
     * Removes any outbound already tagged OWNED_AUTO_TAG, so a feed cannot supply its own, then
     * appends a fresh selector listing only outbounds that are vless with TLS and reality enabled,
     * a trusted public key, a non-loopback server and a non-blank tag. With no trusted key or no
     * qualifying outbound the body keeps only the removal.
     */
    fun applyingOwnedAutoPolicy(body: String, header: String?): String {
        // Roots that are not objects, such as a bare array, come back unchanged; malformed JSON
        // throws.
        val root = Json.parseToJsonElement(body) as? JsonObject
            ?: return body
        val outbounds = root["outbounds"] as? JsonArray ?: return body
        val withoutDerivedAuto = outbounds.filterNot {
            (it as? JsonObject)?.get("tag")?.jsonPrimitive?.contentOrNull == OWNED_AUTO_TAG
        }
        // A null header becomes "" and splits to [""], one entry that fails the pattern, so the
        // trusted set is empty.
        val keys = header.orEmpty().split(',').map(String::trim)
        // Keys are trusted only if there are 1 to 16 of them and each is exactly 43 characters
        // from letters, digits, '_' and '-'; a single bad entry discards the whole header.
        val trustedKeys = if (
            keys.size in 1..16 &&
            keys.all { it.matches(Regex("""^[A-Za-z0-9_-]{43}$""")) }
        ) keys.toSet() else emptySet()
        val ownedAutoTags = withoutDerivedAuto.mapNotNull { element ->
            val outbound = element as? JsonObject ?: return@mapNotNull null
            val tls = outbound["tls"] as? JsonObject ?: return@mapNotNull null
            val reality = tls["reality"] as? JsonObject ?: return@mapNotNull null
            val server = outbound["server"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val key = reality["public_key"]?.jsonPrimitive?.contentOrNull
            if (outbound["type"]?.jsonPrimitive?.contentOrNull != "vless") return@mapNotNull null
            // contentOrNull yields "true" both for a JSON boolean true and for the string "true",
            // so either passes.
            if (tls["enabled"]?.jsonPrimitive?.contentOrNull != "true") return@mapNotNull null
            if (reality["enabled"]?.jsonPrimitive?.contentOrNull != "true") return@mapNotNull null
            // An empty trusted set rejects every outbound here.
            if (key == null || key !in trustedKeys) return@mapNotNull null
            if (server.isBlank() || server in setOf("127.0.0.1", "0.0.0.0", "::1", "::")) {
                return@mapNotNull null
            }
            // Outbounds without a non-blank tag cannot be referenced and are dropped; distinct
            // lists a repeated tag once.
            outbound["tag"]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
        }.distinct()
        val autoSelector = if (ownedAutoTags.isEmpty()) emptyList() else listOf(
            buildJsonObject {
                put("type", JsonPrimitive("selector"))
                put("tag", JsonPrimitive(OWNED_AUTO_TAG))
                put(
                    "outbounds",
                    JsonArray(
                        ownedAutoTags.map { JsonPrimitive(it) },
                    ),
                )
            },
        )
        // All other root keys are kept; the outbounds keep their feed order with the selector, if
        // any, appended last.
        return JsonObject(
            root.toMutableMap().apply {
                put(
                    "outbounds",
                    JsonArray(withoutDerivedAuto + autoSelector),
                )
            },
        ).toString()
    }

    const val OWNED_AUTO_HEADER = "X-ProON-Auto-Reality-Keys"
    const val OWNED_AUTO_TAG = "proon-owned-auto"

    /**
     * Recognises a placeholder feed: its proxy outbounds all lack a port above 1 and one tag names
     * the device limit in Russian or English. Unparsable JSON or a feed with only service
     * outbounds gives false. Example: a single vless outbound with server_port 1 and tag "Device
     * limit" gives true; the same with port 443 gives false.
     */
    fun deviceLimitReached(body: String): Boolean {
        val array = runCatching {
            when (val root = Json.parseToJsonElement(body)) {
                is JsonObject ->
                    root["outbounds"] as? JsonArray

                is JsonArray -> root
                else -> null
            }
        }.getOrNull() ?: return false
        val outbounds = array.filterIsInstance<JsonObject>()
        // An outbound with no type yields null, which is not in the set, so it counts as payload;
        // this comparison is case-sensitive.
        val payload = outbounds.filter { outbound ->
            outbound["type"]?.jsonPrimitive?.contentOrNull !in setOf("direct", "block", "dns", "selector", "urltest")
        }
        if (payload.isEmpty()) return false
        // Any payload outbound with a real port means a usable subscription, not the limit placeholder.
        if (payload.any { (it["server_port"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0) > 1 }) return false
        return payload.any { outbound ->
            val tag = outbound["tag"]?.jsonPrimitive?.contentOrNull.orEmpty()
            tag.contains("лимит устройств", ignoreCase = true) ||
                tag.contains("device limit", ignoreCase = true)
        }
    }

    /**
     * Builds picker entries in feed order; priority grows only for entries actually added, so
     * priorities run 0..n-1. With nativeIds the ids are hashes and the tag, id and Russia filters
     * are all skipped.
     */
    fun locationsFromFeedBody(rawJson: String, nativeIds: Boolean = false): List<VPNLocation> {
        val root = parseRoot(rawJson) ?: return emptyList()
        val outbounds = root.optJSONArray("outbounds") ?: return emptyList()
        val locations = mutableListOf<VPNLocation>()
        val seen = mutableSetOf<String>()
        var priority = 0
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            if (!usableProxyOutbound(ob)) continue
            val tag = ob.optString("tag").trim()
            val server = ob.optString("server").trim()
            if (tag.isEmpty()) continue
            // Native ids keep every tag; otherwise hidden feed tags are skipped.
            if (!nativeIds && shouldSkipFeedLocationTag(tag)) continue
            // Native ids read the port with a 443 default, matching the port stored on the entry
            // below.
            val id = if (nativeIds) nativeId(
                type = ob.optString("type"),
                host = server,
                port = ob.optInt("server_port", 443),
                tag = tag,
            ) else resolveNodeId(tag, server)
            if (!nativeIds && shouldSkipFeedLocationId(id)) continue
            // The first outbound for an id wins, so several servers that resolve to one catalog id
            // give a single entry.
            if (!seen.add(id)) continue
            val country = guessCountry(tag = tag, id = id)
            val reality = ob.optJSONObject("tls")?.optJSONObject("reality") != null
            // In catalog mode, Russian locations without reality are dropped, except
            // msk-whitelist2.
            if (!nativeIds && country == "ru" && !reality && id != "msk-whitelist2") {
                continue
            }
            // The two booleans after the tag are reality presence and reality outside "ru"; a
            // present but non-numeric server_port also falls back to 443.
            locations.add(
                VPNLocation(
                    id,
                    country,
                    "foreign_exit",
                    "vpn_full_pool",
                    "unknown",
                    true,
                    priority++,
                    null,
                    null,
                    tag,
                    reality,
                    reality && country != "ru",
                    server,
                    if (ob.has("server_port")) ob.optInt("server_port", 443) else 443,
                ),
            )
        }
        return locations
    }

    /**
     * Maps catalog ids to server and port for every usable outbound with a non-blank server.
     * Unlike locationsFromFeedBody, no tag or id filters apply and ids always come from
     * resolveNodeId; the first server seen for an id is kept.
     */
    fun endpointsFromFeedBody(rawJson: String): Map<String, Pair<String, Int>> {
        val root = parseRoot(rawJson) ?: return emptyMap()
        val outbounds = root.optJSONArray("outbounds") ?: return emptyMap()
        val endpoints = linkedMapOf<String, Pair<String, Int>>()
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            if (!usableProxyOutbound(ob)) continue
            val server = ob.optString("server").trim()
            if (server.isEmpty()) continue
            val port = if (ob.has("server_port")) ob.optInt("server_port", 443) else 443
            val id = resolveNodeId(ob.optString("tag"), server)
            if (!endpoints.containsKey(id)) endpoints[id] = server to port
        }
        return endpoints
    }

    /**
     * Returns a standalone config around one outbound, retagged "proxy", with direct and block
     * outbounds and a route that sends private IPs direct and everything else to proxy. Other
     * top-level keys are copied, while outbounds and route are rebuilt. It returns null when
     * parsing fails or nothing matches.
     */
    fun focusedConfigFromFeedBody(
        rawJson: String,
        locationId: String,
        displayName: String?,
    ): JsonObject? {
        val root = runCatching {
            Json.parseToJsonElement(rawJson.trim())
        }.getOrNull() ?: return null
        val rootObject = when (root) {
            is JsonObject -> root
            is JsonArray -> buildJsonObject { put("outbounds", root) }
            else -> return null
        }
        val outbounds = rootObject["outbounds"] as? JsonArray ?: return null
        val targetName = displayName.orEmpty().trim()
        var exact: JsonObject? = null
        var fallback: JsonObject? = null
        for (outbound in outbounds) {
            val candidate = outbound as? JsonObject ?: continue
            // The type is lowercased before filtering and before hashing for native ids.
            val type = candidate["type"]?.jsonPrimitive?.contentOrNull.orEmpty().lowercase()
            if (type in setOf("direct", "block", "dns", "selector", "urltest")) continue
            val tag = candidate["tag"]?.jsonPrimitive?.contentOrNull.orEmpty().trim()
            val server = candidate["server"]?.jsonPrimitive?.contentOrNull.orEmpty().trim()
            if (tag.isEmpty() || server in setOf("127.0.0.1", "0.0.0.0")) continue
            val candidateId = if (locationId.startsWith("native-")) nativeId(
                type = type,
                host = server,
                port = candidate["server_port"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 443,
                tag = tag,
            ) else resolveNodeId(tag, server)
            // An exact id match ends the search immediately and overrides any earlier fallback.
            if (candidateId == locationId) {
                exact = candidate
                break
            }
            // Catalog ids fall back to the last outbound whose tag matches the display name.
            if (!locationId.startsWith("native-")) {
                // Native ids never use the display-name fallback, so a stale native id returns
                // null.
                if (targetName.isNotEmpty() && (tag == targetName || tag.contains(targetName))) {
                    fallback = candidate
                }
            }
        }
        val selected = exact ?: fallback ?: return null
        // Adding the pair replaces the original tag, so route.final can name "proxy".
        val proxy = JsonObject(selected + ("tag" to JsonPrimitive("proxy")))
        return buildJsonObject {
            for ((key, value) in rootObject) {
                // Keys such as dns or log pass through unchanged; the feed's own route is
                // discarded.
                if (key != "outbounds" && key != "route") put(key, value)
            }
            put(
                "outbounds",
                JsonArray(
                    listOf(
                        proxy,
                        buildJsonObject {
                            put("type", JsonPrimitive("direct"))
                            put("tag", JsonPrimitive("direct"))
                        },
                        buildJsonObject {
                            put("type", JsonPrimitive("block"))
                            put("tag", JsonPrimitive("block"))
                        },
                    ),
                ),
            )
            put(
                "route",
                buildJsonObject {
                    put("final", JsonPrimitive("proxy"))
                    put("auto_detect_interface", JsonPrimitive(true))
                    put(
                        "rules",
                        JsonArray(
                            listOf(
                                buildJsonObject {
                                    put("ip_is_private", JsonPrimitive(true))
                                    put("outbound", JsonPrimitive("direct"))
                                },
                            ),
                        ),
                    )
                },
            )
        }
    }

    /**
     * Merges by id, API first. Example: an API entry with a null host and a feed entry with a host
     * keep the API display name but take the feed host. Booleans are OR-ed. The result puts
     * recommendedForBlocks first, then ascending priority, and the stable sort keeps API entries
     * ahead on ties.
     */
    fun mergeLocations(api: List<VPNLocation>, feed: List<VPNLocation>): List<VPNLocation> {
        // API entries take precedence; feed entries only fill in missing fields or add new ids.
        val byId = linkedMapOf<String, VPNLocation>()
        for (location in api) {
            byId[location.id] = location
        }
        for (location in feed) {
            val existing = byId[location.id]
            if (existing != null) {
                byId[location.id] = existing.copy(
                    displayName = existing.displayName?.takeIf { it.isNotBlank() }
                        ?: location.displayName,
                    stealthReady = existing.stealthReady || location.stealthReady,
                    recommendedForBlocks = existing.recommendedForBlocks || location.recommendedForBlocks,
                    host = existing.host ?: location.host,
                    port = existing.port ?: location.port,
                )
            } else {
                byId[location.id] = location
            }
        }
        return byId.values.sortedWith(
            compareByDescending<VPNLocation> { it.recommendedForBlocks }.thenBy { it.priority },
        )
    }

    /**
     * Wraps a bare array as {"outbounds": [...]} so callers handle both forms; any parse error or
     * other leading character gives null.
     */
    private fun parseRoot(rawJson: String): JSONObject? {
        val s = rawJson.trim()
        return try {
            when {
                s.startsWith("{") -> JSONObject(s)
                s.startsWith("[") -> JSONObject().put("outbounds", JSONArray(s))
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The server is non-null here because autoMembers keeps only outbounds with a non-blank
     * server; a missing port becomes 443 and repeated pairs are listed once.
     */
    fun autoEndpoints(body: String): List<Pair<String, Int>> =
        autoMembers(body).map {
            it["server"]!!.jsonPrimitive.content to (it["server_port"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 443)
        }.distinct()

    /**
     * Builds a urltest profile over the owned-auto members, with endpoints listed in [preferred]
     * ordered first.
     */
    fun autoConfigFromFeedBody(
        body: String,
        preferred: List<Pair<String, Int>> = emptyList(),
    ): JsonObject? {
        // Example: preferred [(a,443),(b,8443)] ranks them 0 and 1; unlisted endpoints rank
        // Int.MAX_VALUE, and the stable sort keeps them in feed order.
        val preferredRank = preferred.withIndex().associate { it.value to it.index }
        val members = autoMembers(body)
            .sortedBy {
                preferredRank[it["server"]!!.jsonPrimitive.content to (it["server_port"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 443)] ?: Int.MAX_VALUE
            }
            .mapIndexed { index, member ->
                JsonObject(
                    member.toMutableMap().apply {
                        // Tags are renumbered after sorting, so auto-route-0 is the most preferred
                        // member.
                        put("tag", JsonPrimitive("auto-route-$index"))
                        // Vision members are sent without packet_encoding.
                        if (this["flow"]?.jsonPrimitive?.contentOrNull?.contains("vision") == true) {
                            remove("packet_encoding")
                        }
                    },
                )
            }
        // Without a valid owned-auto selector there is nothing to test, so callers get null.
        if (members.isEmpty()) return null
        // Tagged "proxy" so route.final points at the urltest group rather than at any single
        // member.
        val urltest = buildJsonObject {
            put("type", JsonPrimitive("urltest"))
            put("tag", JsonPrimitive("proxy"))
            put("outbounds", JsonArray(members.map { it["tag"]!! }))
            put("url", JsonPrimitive("https://1.1.1.1/cdn-cgi/trace"))
            put("interval", JsonPrimitive("1m"))
            put("tolerance", JsonPrimitive(150))
            put("interrupt_exist_connections", JsonPrimitive(false))
        }
        return buildJsonObject {
            // Only the urltest and its members are emitted; unlike the focused config, no root
            // keys, direct/block outbounds or private-IP rule are carried over.
            put("outbounds", JsonArray(listOf(urltest) + members))
            put("route", buildJsonObject { put("final", JsonPrimitive("proxy")) })
        }
    }

    /**
     * Built-in server:port for known location ids.
     */
    fun knownHost(locationId: String): Pair<String, Int>? = when (locationId) {
        "msk-whitelist2" -> "203.0.113.10" to 443
        "germany-01" -> "203.0.113.20" to 443
        "netherlands-01" -> "203.0.113.30" to 443
        "austria-01" -> "203.0.113.40" to 443
        "sweden-01" -> "203.0.113.50" to 443
        else -> null
    }

    /**
     * Reads the owned-auto selector back and returns the outbounds it lists that have a supported
     * proxy type and a non-loopback, non-blank server. Any missing piece yields an empty list.
     */
    private fun autoMembers(body: String): List<JsonObject> {
        val outbounds = runCatching {
            Json.parseToJsonElement(body)
        }.getOrNull().let { parsed ->
            when (parsed) {
                is JsonObject -> parsed["outbounds"] as? JsonArray ?: return emptyList()
                is JsonArray -> parsed
                else -> return emptyList()
            }
        }
        val objects = outbounds.filterIsInstance<JsonObject>()
        // singleOrNull is null for zero or several matches, so a duplicated owned tag disables
        // auto members entirely.
        val selector = objects.singleOrNull {
            it["tag"]?.jsonPrimitive?.contentOrNull == OWNED_AUTO_TAG
        } ?: return emptyList()
        // An outbound with the owned tag but another type is ignored.
        if (selector["type"]?.jsonPrimitive?.contentOrNull != "selector") return emptyList()
        // Non-string entries in the selector list are skipped.
        val listed = (selector["outbounds"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?.toSet()
            ?: return emptyList()

        // Members keep the feed's outbound order, not the selector's listing order.
        return objects.filter { outbound ->
            val type = outbound["type"]?.jsonPrimitive?.contentOrNull
            val server = outbound["server"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val tag = outbound["tag"]?.jsonPrimitive?.contentOrNull
            tag != null &&
                tag in listed &&
                type in setOf("vless", "vmess", "trojan", "shadowsocks", "hysteria2", "tuic", "socks", "http") &&
                server.isNotBlank() &&
                server !in setOf("127.0.0.1", "0.0.0.0", "::1", "::")
        }
    }

    private fun usableProxyOutbound(ob: JSONObject): Boolean {
        val type = ob.optString("type").lowercase()
        if (type in setOf("direct", "block", "dns", "selector", "urltest")) return false
        if (ob.optString("server") == "127.0.0.1") return false
        if (!ob.has("tag")) return false
        return true
    }

    /**
     * Feed tags that are not shown in the location picker.
     */
    private fun shouldSkipFeedLocationTag(tag: String): Boolean {
        // The prefix and Latin checks use the lowercased tag, while the Cyrillic checks use
        // ignoreCase on the raw tag.
        val lower = tag.trim().lowercase()
        if (lower.startsWith("auto-eu-")) return true
        if (lower.contains("whitelist")) return true
        if (tag.contains("истекла", ignoreCase = true)) return true
        if (tag.contains("expired", ignoreCase = true)) return true
        if (tag.contains("автоматический", ignoreCase = true)) return true
        if (lower.contains("automatic")) return true
        return false
    }

    /**
     * msk-whitelist2 is the only id containing "whitelist" that stays visible.
     */
    private fun shouldSkipFeedLocationId(id: String): Boolean {
        val lower = id.lowercase()
        if (lower.startsWith("auto-eu-")) return true
        if (lower.startsWith("msk-yc-wl")) return true
        if (lower.contains("whitelist") && lower != "msk-whitelist2") return true
        return false
    }

    /**
     * Maps a feed tag and server to a catalog id: known server, `auto-eu-` suffix, known label,
     * longest contained label, then the server address.
     */
    private fun resolveNodeId(tag: String, server: String): String {
        // Example: tag "Амстердам • резерв" on an unknown server contains three labels, and the
        // longest maps it to netherlands-02; an unmatched tag on server "vpn.example.org" gives
        // "vpn-example-org".
        val t = tag.trim()
        // A known server overrides whatever the tag says.
        knownServerIds[server]?.let { return it }
        val tl = t.lowercase()
        // "auto-eu-" is 8 characters, so "auto-eu-germany-01" gives "germany-01"; the bare prefix
        // falls through.
        if (tl.startsWith("auto-eu-") && t.length > 8) {
            return t.substring(8)
        }
        // Exact label lookup is case-sensitive, as is the containment check below.
        knownLabelsToId[t]?.let { return it }
        val labelMatch = knownLabelsToId.entries
            .filter { t.contains(it.key) }
            .maxByOrNull { it.key.length }
        if (labelMatch != null) return labelMatch.value
        // An empty server falls back to the first 48 characters of the trimmed tag.
        return server.lowercase().replace(".", "-").ifEmpty { t.take(48) }
    }

    /** Opaque id: "native-" plus the first 12 bytes of the SHA-256 of type, host, port and tag. */
    fun nativeId(type: String, host: String, port: Int, tag: String): String {
        // The NUL separator keeps ("ab","c") and ("a","bc") from hashing the same; the port is
        // hashed as its decimal string.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(listOf(type, host, port.toString(), tag).joinToString("\u0000").toByteArray())
        // 12 bytes give 24 hex digits, so ids are 31 characters long.
        return "native-" + digest.take(12).joinToString("") { "%02x".format(it) }
    }

    /**
     * Containment in resolveNodeId prefers the longest label, so the reserve labels win over
     * "Амстердам" when a tag contains both.
     */
    private val knownLabelsToId: Map<String, String> = mapOf(
        "msk-whitelist2" to "msk-whitelist2",
        "germany-01" to "germany-01",
        "netherlands-01" to "netherlands-01",
        "netherlands-02" to "netherlands-02",
        "california-01" to "california-01",
        "poland-01" to "poland-01",
        "latvia-01" to "latvia-01",
        "austria-01" to "austria-01",
        "sweden-01" to "sweden-01",
        "Москва" to "msk-whitelist2",
        "Берлин" to "germany-01",
        "Амстердам • резерв" to "netherlands-02",
        "Амстердам" to "netherlands-01",
        "резерв" to "netherlands-02",
        "Лос-Анджелес" to "california-01",
        "Варшава" to "poland-01",
        "Рига" to "latvia-01",
        "Вена" to "austria-01",
        "Стокгольм" to "sweden-01",
    )

    /** Server address → catalog id. */
    private val knownServerIds: Map<String, String> = mapOf(
        "203.0.113.10" to "msk-whitelist2",
        "203.0.113.20" to "germany-01",
        "203.0.113.21" to "germany-01",
        "203.0.113.30" to "netherlands-01",
        "203.0.113.31" to "netherlands-01",
        "203.0.113.32" to "netherlands-01",
        "203.0.113.40" to "austria-01",
        "203.0.113.50" to "sweden-01",
    )

    /**
     * Two regional-indicator code points give the country directly. Example: 🇩🇪 has offsets 3 and
     * 4 from 0x1F1E6, which gives "de". With several flags, only the first two indicators are
     * used.
     */
    private fun guessCountry(tag: String, id: String): String {
        val flagCodes = tag.codePoints().toArray()
            .filter { it in 0x1F1E6..0x1F1FF }
        if (flagCodes.size >= 2) {
            // Regional indicator symbols map to lowercase country letters.
            val letters = flagCodes.take(2).map { ('a' + (it - 0x1F1E6)) }
            return letters.joinToString("")
        }
        val tagLower = tag.lowercase()
        val idLower = id.lowercase()
        // Branches are tried in order and the first match wins, so ids starting with "msk" are
        // "ru" whatever the tag says; anything unmatched becomes "eu".
        return when {
            idLower.startsWith("msk") -> "ru"
            idLower.contains("yc-wl") -> "ru"
            tagLower.contains("москв") || tagLower.contains("whitelist") || tagLower.contains("🇷🇺") -> "ru"
            idLower.contains("germany") || tagLower.contains("берлин") || tagLower.contains("🇩🇪") -> "de"
            idLower.contains("netherlands") || tagLower.contains("амстердам") || tagLower.contains("🇳🇱") -> "nl"
            idLower.contains("poland") || tagLower.contains("варшав") || tagLower.contains("🇵🇱") -> "pl"
            idLower.contains("latvia") || tagLower.contains("рига") || tagLower.contains("🇱🇻") -> "lv"
            idLower.contains("austria") || tagLower.contains("вена") || tagLower.contains("🇦🇹") -> "at"
            idLower.contains("sweden") || tagLower.contains("стокгольм") || tagLower.contains("🇸🇪") -> "se"
            idLower.contains("california") || idLower.contains("us-") || tagLower.contains("лос-анджелес") || tagLower.contains("🇺🇸") -> "us"
            tagLower.contains("🇬🇧") || idLower.contains("uk") -> "gb"
            else -> "eu"
        }
    }
}
