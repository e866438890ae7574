/*
 * Extracts a TV pairing session id from scanned or pasted text. A listed prefix, matched
 * case-insensitively, is removed, and the rest is cut before any query or fragment. Text matching
 * no prefix is accepted only as a space-free string of 16 to 64 characters, and empty input gives
 * null.
 */
package ru.dratalia.vpn.core.util

/** Парсит QR/ссылку TV-пейринга → id сессии. */
object TvPairingParser {

    fun extractSessionId(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        val lower = trimmed.lowercase()
        val prefixes = listOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
        )
        for (prefix in prefixes) {
            if (!lower.startsWith(prefix)) continue
            // The first matching prefix decides the result, so a blank remainder returns null
            // without trying the other prefixes or the plain-id check.
            return trimmed.removePrefix(trimmed.substring(0, prefix.length))
                .substringBefore("?")
                .substringBefore("#")
                .trim(*charArrayOf())
                .takeIf { it.isNotBlank() }
        }

        // Может быть UUID/код сессии без пробелов.
        if (trimmed.length in 16..64 && !trimmed.contains(' ')) {
            return trimmed
        }
        return null
    }
}
