/*
 * Lists or unbinds devices tied to a subscription feed. It builds a request from the feed's short
 * id, the action, an optional ref and the hwid, runs it on the IO dispatcher with a dedicated
 * OkHttp client, and decodes the status and body into a device list. Network errors and oversized
 * bodies both surface as NativeDevicesException.Unavailable.
 */
package ru.dratalia.vpn.core.api

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import ru.dratalia.vpn.core.model.NativeDeviceList
import ru.dratalia.vpn.core.net.ServiceNetwork

/**
 * Клиент управления устройствами native-подписки (список и отвязка). Запросы идут мимо туннеля
 * через [ServiceNetwork]; классификация ответов выполняется в [NativeDevicesPolicy].
 */
object NativeDevicesClient {
    /**
     * Redirects are not followed, so a 3xx response reaches decode unchanged. The call timeout
     * caps the whole exchange at 20 seconds.
     */
    internal val client: OkHttpClient =
        ServiceNetwork.run { OkHttpClient.Builder().bypassTunnelForService() }
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()

    suspend fun list(
        feedUrl: String,
        hwid: String,
    ): NativeDeviceList = send("list", feedUrl, ref = null, hwid)

    suspend fun unbind(
        feedUrl: String,
        ref: String,
        hwid: String,
    ): NativeDeviceList = send("unbind", feedUrl, ref, hwid)

    private suspend fun send(
        action: String,
        feedUrl: String,
        ref: String?,
        hwid: String,
    ): NativeDeviceList =
        withContext(Dispatchers.IO) {
            // Без короткого идентификатора из ссылки фида запрос не отправляется.
            val shortId = NativeDevicesPolicy.shortUuid(feedUrl) ?: throw NativeDevicesException.NotOffered()
            val request = NativeDevicesPolicy.request(action, shortId, ref, hwid)
            val response =
                try {
                    client.newCall(request).execute()
                } catch (_: IOException) {
                    // Any IOException from execute is turned into Unavailable.
                    throw NativeDevicesException.Unavailable()
                }
            response.use { http ->
                // Тело длиннее 64 КиБ отклоняется: буферизуем на байт больше лимита и проверяем.
                val body = http.body
                // A missing body passes null to decode, and use closes the response on every path.
                val raw =
                    body?.source()?.let { source ->
                        if (source.request(65537L)) {
                            throw NativeDevicesException.Unavailable()
                        }
                        source.readUtf8()
                    }
                NativeDevicesPolicy.decode(http.code, raw)
            }
        }
}
