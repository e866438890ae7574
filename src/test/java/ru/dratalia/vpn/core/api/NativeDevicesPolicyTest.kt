/*
 * Tests NativeDevicesPolicy. It decodes the devices endpoint's HTTP status and JSON body into a
 * device list or a NativeDevicesException, and builds list and unbind requests from the short ID
 * taken from a feed URL.
 */
package ru.dratalia.vpn.core.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeDevicesPolicyTest {
    /**
     * A 24-character lowercase hex device ref; its reverse serves as a second, distinct ref.
     */
    private val ref = "0123456789abcdef01234567"

    @Test fun decodesValidList() {
        // Unknown fields such as x are ignored, and a missing current counts as false. counterText
        // is connected/limit, here 2/3.
        val list = NativeDevicesPolicy.decode(
            200, """{"connected":2,"limit":3,"devices":[{"ref":"$ref","current":true,"x":1},{"ref":"${ref.reversed()}"}]}""",
        )
        assertEquals("2/3", list.counterText)
        assertEquals(listOf(true, false), list.devices.map { it.current })
    }

    @Test fun statusCodesMapToUserErrors() {
        // 404, 403, 409 and 429 each get their own type; a 500 and a 302 redirect both become
        // Unavailable.
        mapOf(
            404 to NativeDevicesException.NotOffered::class.java,
            403 to NativeDevicesException.UnbindDisabled::class.java,
            409 to NativeDevicesException.DeviceGone::class.java,
            429 to NativeDevicesException.RateLimited::class.java,
            500 to NativeDevicesException.Unavailable::class.java,
            302 to NativeDevicesException.Unavailable::class.java,
        ).forEach { (code, type) ->
            val e = assertThrows(type) { NativeDevicesPolicy.decode(code, """{"connected":0}""") }
            // Every error type must carry a non-blank message.
            assertTrue(code.toString(), e.message!!.isNotBlank())
        }
    }

    @Test fun invalidBodiesAreUnavailable() {
        // Each body is refused as Unavailable even with status 200: no body, non-JSON, a negative
        // count, a zero limit, an uppercase ref, the same ref twice, and a body padded past 65
        // KiB.
        listOf(
            null,
            "not json",
            """{"connected":-1}""",
            """{"connected":1,"limit":0}""",
            """{"connected":1,"devices":[{"ref":"ABCDEF0123456789abcdef01"}]}""",
            """{"connected":2,"devices":[{"ref":"$ref","current":true},{"ref":"$ref","current":true}]}""",
            """{"connected":0,"pad":"${"x".repeat(65 * 1024)}"}""",
        ).forEach { body ->
            assertThrows(NativeDevicesException.Unavailable::class.java) { NativeDevicesPolicy.decode(200, body) }
        }
    }

    @Test fun requestNeedsShortIdRefAndHwid() {
        // The 16-character path segment yields the short ID; the 12-character one gives null.
        assertEquals("AbCdEfGh12345678", NativeDevicesPolicy.shortUuid("https://sub.service.example/AbCdEfGh12345678"))
        assertNull(NativeDevicesPolicy.shortUuid("https://sub.service.example/AbCdEfGh1234"))
        val request = NativeDevicesPolicy.request("unbind", "AbCdEfGh12345678", ref, "hw-1")
        // The request goes to the feed host's /__proon/devices/ path plus the action, with the
        // hardware ID in X-HWID.
        assertEquals("https://sub.service.example/__proon/devices/unbind", request.url.toString())
        assertEquals("hw-1", request.header("X-HWID"))
        // Refused as Unavailable: unbind without a ref, list with one, an unknown action, and a
        // hardware ID containing a quote.
        listOf<() -> Unit>(
            { NativeDevicesPolicy.request("unbind", "AbCdEfGh12345678", null, "hw") },
            { NativeDevicesPolicy.request("list", "AbCdEfGh12345678", ref, "hw") },
            { NativeDevicesPolicy.request("delete", "AbCdEfGh12345678", null, "hw") },
            { NativeDevicesPolicy.request("list", "AbCdEfGh12345678", null, "h\"w") },
        ).forEach { assertThrows(NativeDevicesException.Unavailable::class.java) { it() } }
    }
}
