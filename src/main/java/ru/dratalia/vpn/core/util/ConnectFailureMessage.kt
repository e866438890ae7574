/*
 * Holds fixed user-facing connect-failure texts: forAttempt picks one by auto or manual server
 * choice, humanize maps network-error messages to SERVICE_UNREACHABLE, and isPermissionDenied
 * recognises the permission text.
 */
package ru.dratalia.vpn.core.util

import java.util.Locale

/**
 * Единый формат причины неудачного подключения.
 */
object ConnectFailureMessage {
    const val AUTO =
        "Ни один сервер не пропустил VPN-трафик. Попробуйте позже или напишите в поддержку"
    const val SERVER = "Сервер не пропускает VPN-трафик. Выберите другой сервер или Автоматический выбор"
    const val SERVICE_UNREACHABLE = "Не удалось связаться с сервисом. Проверьте сеть и повторите попытку"
    const val VPN_PERMISSION_DENIED =
        "Нужно разрешение на VPN. Нажмите «Повторить» и выберите «ОК» в системном окне"

    /**
     * Exact equality, so a reworded or trimmed variant of the text is not recognised.
     */
    fun isPermissionDenied(message: String?): Boolean = message == VPN_PERMISSION_DENIED

    fun forAttempt(auto: Boolean): String = if (auto) AUTO else SERVER

    fun humanize(message: String?): String {
        val raw = message?.trim().orEmpty()
        val lower = raw.lowercase(Locale.ROOT)
        // Matching is case-insensitive on the trimmed text, so "Connection reset by peer" becomes
        // SERVICE_UNREACHABLE; any other text, including the empty string from null, comes back
        // trimmed.
        if (lower == "timeout" || listOf(
                "timed out",
                "unable to resolve host",
                "failed to connect",
                "connection reset",
                "connection refused",
                "unexpected end of stream",
            ).any { lower.contains(it) }
        ) {
            return SERVICE_UNREACHABLE
        }
        return raw
    }
}
