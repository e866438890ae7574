package ru.dratalia.vpn.core.util

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TCP-пинг сервера: замеряем время короткого TCP-коннекта к его порту.
 */
object ServerPing {

    /** Возвращает пинг в мс или null, если сервер не ответил за [timeoutMs]. */
    suspend fun tcpMs(host: String, port: Int, timeoutMs: Int = 2500): Int? =
        withContext(Dispatchers.IO) {
            // Timing includes host name resolution in InetSocketAddress, not only the connect.
            val start = System.nanoTime()
            // A connect under one millisecond still reports 1.
            try {
                Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
                ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
            } catch (_: Exception) {
                // Any failure, such as an unresolved host, a refusal or a timeout, gives null.
                null
            }
        }
}
