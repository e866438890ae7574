/*
 * Checks inputs and server replies for listing and unbinding devices on the subscription host.
 * shortUuid takes the identifier from a feed URL. request combines that identifier with a hardware
 * id to build a POST. decode turns the reply's status and JSON into a checked NativeDeviceList or
 * throws a NativeDevicesException.
 */
package ru.dratalia.vpn.core.api

import java.net.URI
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dratalia.vpn.core.model.NativeDeviceList

object NativeDevicesPolicy {
    const val ORIGIN = "https://sub.service.example"
    /**
     * Compared with the decoded string's length in characters, so a body of 65,536 characters
     * passes and one of 65,537 is rejected.
     */
    const val MAX_BODY = 64 * 1024L
    const val RATE_LIMIT_PAUSE_MS = 30_000L

    private val shortUuidPattern = Regex("^[A-Za-z0-9_-]{16}$")
    private val refPattern = Regex("^[0-9a-f]{24}$")
    private val hwidPattern = Regex("^[A-Za-z0-9._=:-]{1,128}$")
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns null unless the URL passes isFeedUrl and its path, without the leading slash, is
     * exactly 16 allowed characters. isFeedUrl on its own allows 8 to 32.
     */
    fun shortUuid(feedUrl: String): String? {
        if (!NativeSubscription.isFeedUrl(feedUrl)) return null
        val path = runCatching { URI(feedUrl).rawPath.removePrefix("/") }.getOrNull() ?: return null
        return path.takeIf(shortUuidPattern::matches)
    }

    fun request(action: String, shortUuid: String, ref: String? = null, hwid: String): Request {
        // Only "list" without a ref and "unbind" with a ref get through; any other combination
        // throws before the request is built.
        if (action !in listOf("list", "unbind") || (action == "unbind") != (ref != null)) {
            throw NativeDevicesException.Unavailable()
        }
        if (!shortUuidPattern.matches(shortUuid) || (ref != null && !refPattern.matches(ref)) || !hwidPattern.matches(hwid)) {
            throw NativeDevicesException.Unavailable()
        }
        // Values are inserted without escaping, and the patterns above allow no quote or
        // backslash. With a ref the body is {"ref":"<ref>","short_uuid":"<id>"}.
        val body = buildString {
            append("{"); ref?.let { append("\"ref\":\"").append(it).append("\",") }
            append("\"short_uuid\":\"").append(shortUuid).append("\"}")
        }
        return Request.Builder().url("$ORIGIN/__proon/devices/$action")
            .post(body.toByteArray().toRequestBody("application/json".toMediaType()))
            .header("Content-Type", "application/json").header("Accept", "application/json")
            .header("Origin", ORIGIN).header("X-ProON-Surface", "app")
            .header("X-HWID", hwid).build()
    }

    fun decode(status: Int, body: String?): NativeDeviceList {
        when (status) {
            200 -> Unit
            409 -> throw NativeDevicesException.DeviceGone()
            429 -> throw NativeDevicesException.RateLimited()
            403 -> throw NativeDevicesException.UnbindDisabled()
            404 -> throw NativeDevicesException.NotOffered()
            else -> throw NativeDevicesException.Unavailable()
        }
        val raw = body ?: throw NativeDevicesException.Unavailable()
        if (raw.length > MAX_BODY) throw NativeDevicesException.Unavailable()
        val list = runCatching {
            json.decodeFromString<NativeDeviceList>(raw)
        }.getOrNull() ?: throw NativeDevicesException.Unavailable()
        // Rejects a negative connected count, a limit of zero or less, any ref that is not 24
        // lowercase hex digits, and more than one device marked current.
        val valid = list.connected >= 0
            && (list.limit == null || list.limit > 0)
            && list.devices.all { refPattern.matches(it.ref) }
            && list.devices.count { it.current } <= 1
        if (!valid) throw NativeDevicesException.Unavailable()
        return list
    }

}
