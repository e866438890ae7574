/*
 * Checks that SupportDiagnostics.scrub removes personal and secret data from free text, putting
 * placeholders such as <url>, <email> and <id> in its place. It also checks that build passes the
 * last-error field through the same scrub.
 */
package ru.dratalia.vpn.core.support

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportDiagnosticsTest {
    @Test fun scrubRemovesPersonalData() {
        val raw = "Feed https://sub.service.example/AbCdEfGh12345678 failed for ann@mail.example, " +
            "device_id=0a1b2c3d, client 123e4567-e89b-42d3-a456-426614174000 via 203.0.113.10:443 " +
            "and fd00::2, Bearer eyJhbGciOi.x, key R2d2C3poQWxwaGFCcmF2bzEyMzQ"
        val clean = SupportDiagnostics.scrub(raw)!!
        // Each fragment is part of one identifier in raw, and none may remain after scrubbing.
        listOf("AbCdEfGh", "ann@", "0a1b2c3d", "123e4567", "203.0.113", "fd00", "eyJ", "R2d2").forEach {
            assertFalse(it, clean.contains(it))
        }
        assertTrue(clean, clean.startsWith("Feed <url> failed for <email>"))
        // Runs of spaces collapse to one and the ends are trimmed; blank input gives null.
        assertEquals("Connection reset by peer", SupportDiagnostics.scrub("Connection  reset by peer "))
        assertNull(SupportDiagnostics.scrub("  "))
    }

    @Test fun buildScrubsLastError() {
        val text = SupportDiagnostics.build(
            "1.2.3", "15", "Pixel", "Connected", "smart", "auto", "nl-1",
            "token=abc123 rejected", true, "AB12CD34…", "-",
        )
        // The value after token= becomes <id>, while the surrounding words stay.
        assertTrue(text, text.contains("token=<id> rejected"))
        assertFalse(text, text.contains("abc123"))
    }
}
