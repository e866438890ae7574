package ru.dratalia.vpn.core.support

/**
 * Текст диагностики, который пользователь копирует и отправляет в поддержку.
 * Ошибки проходят через [scrub], чтобы в текст не попали ссылки, токены, адреса и идентификаторы.
 */
object SupportDiagnostics {
    private const val MAX_ERROR_LENGTH = 300

    /** Order matters: URLs go first so their tokens and hosts are replaced as one piece. */
    private val rules = listOf(
        Regex("""(?i)\b[a-z][a-z0-9+.-]*://\S+""") to "<url>",
        Regex("""(?i)\bbearer\s+\S+""") to "Bearer <token>",
        Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""") to "<email>",
        Regex("""(?i)\b(client_id|user_id|device_id|registry_slot_id|token|hwid|short_uuid|ref)\s*[:=]\s*\S+""") to "$1=<id>",
        Regex("""(?i)\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\b""") to "<id>",
        Regex("""\b(?:\d{1,3}\.){3}\d{1,3}(?::\d+)?\b""") to "<ip>",
        Regex("""(?i)\b(?:[0-9a-f]{1,4}:){3,7}[0-9a-f]{1,4}\b|\b[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*::[0-9a-f:]*""") to "<ip>",
        // Long runs of letters and digits mixed (hex ids, base64 keys, subscription tokens).
        Regex("""\b(?=[A-Za-z0-9_-]*\d)(?=[A-Za-z0-9_-]*[A-Za-z])[A-Za-z0-9_-]{16,}\b""") to "<id>",
    )

    /** Текст ошибки без персональных данных; null, если после очистки ничего не осталось. */
    fun scrub(message: String): String? {
        var text = message
        rules.forEach { (pattern, replacement) -> text = pattern.replace(text, replacement) }
        text = text.replace(Regex("\\s+"), " ").trim()
        if (text.isEmpty()) return null
        return if (text.length > MAX_ERROR_LENGTH) text.take(MAX_ERROR_LENGTH - 1) + "…" else text
    }

    fun build(
        appVersion: String,
        androidVersion: String,
        deviceModel: String,
        connectionState: String,
        routingPlan: String,
        stealthProfile: String,
        location: String,
        lastError: String?,
        networkLost: Boolean,
        deviceIdShort: String,
        clientIdShort: String,
    ): String = listOf(
        "Диагностика",
        "Версия приложения: $appVersion",
        "Android: $androidVersion",
        "Устройство: $deviceModel",
        "Состояние: $connectionState",
        "Режим: $routingPlan",
        "Маскировка: $stealthProfile",
        "Сервер: $location",
        "Сеть: " + if (networkLost) "нет соединения" else "есть",
        "Последняя ошибка: " + (lastError?.let(::scrub) ?: "-"),
        "Устройство (ID): $deviceIdShort",
        "Клиент (ID): $clientIdShort",
    ).joinToString("\n")
}
