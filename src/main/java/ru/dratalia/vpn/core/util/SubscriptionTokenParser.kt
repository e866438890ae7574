/*
 * Turns pasted subscription input into a token. Angle brackets are stripped first. A string with a
 * scheme is parsed as a URI, and for an https link whose host passes the host check, the token
 * comes from the path; otherwise the string is returned unchanged. Text without a scheme is
 * scanned for a path marker, and the piece after it, cut at the first query, fragment or slash, is
 * returned when it has at least 8 characters. looksTruncated separately checks whether a dashed
 * token has the 8-4-4-4-12 grouping.
 */
package ru.dratalia.vpn.core.util

import java.net.URI

/** Вытаскивает sub-токен из ссылки или возвращает строку как есть. */
object SubscriptionTokenParser {
    fun normalize(raw: String): String {
        var s = raw.trim()
        // Ссылка в угловых скобках: <...>
        if (s.startsWith("<") && s.endsWith(">")) {
            s = s.substring(1, s.length - 1).trim()
        }
        if (s.contains("://")) {
            // A URI that fails to parse gives null here, so the method falls through to returning
            // the whole string.
            runCatching { URI(s) }.getOrNull()?.let { uri ->
                val host = uri.host?.lowercase()?.trimEnd(*charArrayOf()) ?: return@let
                if (uri.scheme?.lowercase() == "https" && isApprovedHost(host)) {
                    val path = uri.path.orEmpty()
                    val fromPath = tokenFromPath(path)
                    if (fromPath != null) return fromPath
                }
            }
            return s
        }
        val lower = s.lowercase()
        // Markers are tried in this order and matched case-insensitively, but the tail is cut from
        // the original string so the token keeps its case; e.g. "x/SUB/AbCdEfGh12?q" gives
        // "AbCdEfGh12".
        val markers = listOf("/subscription/", "/connect/", "/singbox/", "/sub/")
        for (marker in markers) {
            val idx = lower.indexOf(marker)
            if (idx >= 0) {
                var tail = s.substring(idx + marker.length)
                listOf("?", "#", "/").forEach { sep ->
                    val cut = tail.indexOf(sep)
                    if (cut >= 0) tail = tail.substring(0, cut)
                }
                tail = tail.trim().trim(*charArrayOf())
                // A tail shorter than 8 characters does not end the search; the next marker is
                // tried.
                if (tail.length >= 8) return tail
            }
        }
        return s
    }

    private fun isApprovedHost(host: String): Boolean =
        host == "" ||
            host.endsWith("") ||
            host == "" ||
            host.endsWith("") ||
            host == "" ||
            host.endsWith("")

    private fun tokenFromPath(path: String): String? {
        val parts = path.trim(*charArrayOf()).split(*charArrayOf())
        // Returns null unless there is a second part, the first part is one of the marker names,
        // and that second part has at least 8 characters.
        if (parts.size < 2) return null
        val segment = parts.first().lowercase()
        if (segment !in setOf("subscription", "connect", "singbox", "sub")) return null
        return parts.getOrNull(1)?.takeIf { it.length >= 8 }
    }

    fun looksTruncated(token: String): Boolean {
        val t = token.trim()
        if (!t.contains('-')) return false
        val parts = t.split(*charArrayOf())
        if (parts.size != 5) return t.length < 32
        val lens = parts.map { it.length }
        // Dashed tokens count as truncated unless they form five groups of lengths 8, 4, 4, 4 and
        // 12; with any other group count, a length under 32 decides. A token without a dash is
        // never reported as truncated.
        return lens != listOf(8, 4, 4, 4, 12)
    }
}
