/*
 * Derives a 32-hex-character device ID by hashing a salted, lowercased Android ID with SHA-256,
 * and checks that IDs have that shape.
 */
package ru.dratalia.vpn.core.util

import java.security.MessageDigest

/**
 * Стабильный HWID: SHA-256 от Android ID с солью, первые 32 hex-символа.
 */
object DeviceIdentity {
    private const val KNOWN_BAD_ANDROID_ID = "9774d56d682e549c"
    private const val SALT = "vulpine-android-hwid-v1:"

    private val hexPattern = Regex("^[0-9a-f]{32}$")

    fun derive(androidId: String?): String? {
        val id = androidId?.trim()?.lowercase().orEmpty()
        // Null input, trimmed IDs shorter than 8 characters, or an ID equal to the known-bad
        // constant give null rather than a hash.
        if (id.length < 8 || id == KNOWN_BAD_ANDROID_ID) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((SALT + id).toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    fun isValid(id: String?): Boolean = id != null && hexPattern.matches(id)
}
