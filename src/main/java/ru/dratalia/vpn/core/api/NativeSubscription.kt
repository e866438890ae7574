/*
 * Fetches the subscription feed URL for a bearer token and turns it into a VPNConfig. config posts
 * the token through its own client and reads a size-capped body. It decodes the canonical_delivery
 * object and returns a config whose three URL fields all hold the validated feed URL. isFeedUrl is
 * the shape check that NativeDevicesPolicy.shortUuid also calls.
 */
package ru.dratalia.vpn.core.api

import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dratalia.vpn.core.model.VPNConfig
import ru.dratalia.vpn.core.net.ServiceNetwork

object NativeSubscription {
    const val ORIGIN = "https://service.example"
    /**
     * Redirects are not followed, so a 3xx reply fails isSuccessful and ends in an ApiException.
     * callTimeout caps the whole call at 25 seconds.
     */
    private val client = ServiceNetwork.run { OkHttpClient.Builder().bypassTunnelForService() }
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    fun isFeedUrl(raw: String): Boolean {
        return runCatching {
            val uri = URI(raw)
            // Requires https, the feed host, no port, user info, query or fragment, and a path of
            // 8 to 32 allowed characters. The final comparison also requires raw to equal exactly
            // that rebuilt text.
            uri.scheme == "https" &&
                uri.host == "sub.service.example" &&
                uri.port == -1 &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                Regex("^/[A-Za-z0-9_-]{8,32}$").matches(uri.rawPath) &&
                raw == "https://sub.service.example${uri.rawPath}"
        }.getOrDefault(false)
    }

    /**
     * Sends an empty JSON object; the token travels only in the Authorization header.
     */
    internal fun deliveryRequest(token: String): Request = Request.Builder()
        .url("$ORIGIN/mobile/commercial/native-delivery")
        .header("Origin", ORIGIN)
        .header("Authorization", "Bearer $token")
        .post("{}".toByteArray().toRequestBody("application/json".toMediaType()))
        .build()

    /**
     * Runs the blocking execute call on Dispatchers.IO. A blank token fails with code 401 before
     * any network call is made.
     */
    suspend fun config(token: String): VPNConfig = withContext(Dispatchers.IO) {
        if (token.isBlank()) {
            throw ApiException("Требуется вход", 401)
        }
        client.newCall(deliveryRequest(token)).execute().use { response ->
            if (!response.isSuccessful) {
                throw ApiException(
                    "Не удалось проверить подписку (HTTP ${response.code}). Войдите по email повторно",
                    response.code
                )
            }
            val body = response.body ?: throw ApiException("Пустой ответ сервера")
            // request(n) is true once n bytes are buffered, so a body of 32,768 bytes passes and
            // one more byte fails. readUtf8 then reads what remains.
            val source = body.source()
            // Reject bodies longer than 32 KiB
            if (source.request(32_769)) {
                throw ApiException("Некорректный ответ сервера")
            }
            // Only SerializationException is converted to an ApiException here.
            val delivery = try {
                json.decodeFromString<Envelope>(source.readUtf8()).canonical_delivery
            } catch (_: SerializationException) {
                throw ApiException("Ответ подписки не распознан")
            }
            val feedUrl = delivery.validatedFeedUrl()
            VPNConfig(
                plan = "full",
                subscriptionUrl = feedUrl,
                singboxUrl = feedUrl,
                connectUrl = feedUrl,
                nativeExpiresAt = delivery.expiresAt
            )
        }
    }

    /**
     * Only canonical_delivery is read, and the json instance ignores any other top-level keys.
     */
    @Serializable
    private data class Envelope(val canonical_delivery: NativeDelivery)
}
