/*
 * Checks how RealApiClient turns error replies into ApiException codes and messages. The server is
 * a JDK HttpServer on a free localhost port, and its handler answers from the replies map: each
 * test sets the reply for a path before calling, and any unset path gets 404 with an empty body.
 * The handler also keeps the last request body, so tests can check what the client sent.
 */
package ru.dratalia.vpn.core.api

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealApiClientErrorsTest {
    /** Each path answers with a fixed status and body; the last request body is kept. */
    private val replies = mutableMapOf<String, Pair<Int, String>>()
    private var lastBody = ""
    /**
     * Port 0 lets the system pick a free port, and the client's base URL reads it back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            lastBody = ex.requestBody.readBytes().decodeToString()
            val (code, body) = replies[ex.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that no body follows, which an empty reply needs;
            // otherwise the exact byte count is declared.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val api = RealApiClient({ "token" }, "http://localhost:${server.address.port}/v1")

    /**
     * Stops with zero delay so the port is released after each test.
     */
    @After fun stop() = server.stop(0)

    /**
     * Every error case goes through vpnStatus; only the reply set for its path changes.
     */
    private fun failure(code: Int, body: String): ApiException {
        replies["/v1/mobile/vpn/status"] = code to body
        return assertThrows(ApiException::class.java) { runBlocking { api.vpnStatus() } }
    }

    @Test fun mapsErrorReplies() {
        // A 401 keeps its code whatever the detail text says.
        assertEquals(401, failure(401, """{"detail":"DEVICE_LIMIT_REACHED"}""").code)
        val limit = failure(403, """{"detail":"DEVICE_LIMIT_REACHED"}""")
        assertEquals("Достигнут лимит устройств. Отключите другое устройство в Настройках." to 403, limit.message to limit.code)
        assertEquals("Нет доступа", failure(403, """{"detail":"Нет доступа"}""").message)
        // A list-valued detail joins each entry's msg with "; ".
        assertEquals("a; b", failure(422, """{"detail":[{"msg":"a"},{"msg":"b"}]}""").message)
        assertEquals(
            "Ошибка сервера при подключении. Обновите локации или попробуйте другой сервер.",
            failure(502, "<html>Bad gateway</html>").message,
        )
        assertEquals("Сервер временно недоступен. Попробуйте ещё раз через минуту.", failure(503, "").message)
        // A 300-character plain body comes back as a 278-character message, so the client shortens
        // long bodies.
        assertEquals(278, failure(400, "x".repeat(300)).message!!.length)
    }

    @Test fun missingTokenFailsBeforeSending() {
        val anonymous = RealApiClient({ null }, "http://localhost:${server.address.port}/v1")
        // With a null token the call fails with 401, although this server would answer 404 for the
        // path, so no request is sent.
        assertEquals(401, assertThrows(ApiException::class.java) { runBlocking { anonymous.me() } }.code)
    }

    @Test fun cancelAutoRenewSendsClientId() {
        replies["/v1/mobile/payment/auto-renew-cancel"] = 200 to """{"ok":true,"auto_renew":false}"""
        val result = runBlocking { api.cancelAutoRenew("c-1") }
        assertEquals(true to """{"client_id":"c-1"}""", result.ok to lastBody)
    }
}
