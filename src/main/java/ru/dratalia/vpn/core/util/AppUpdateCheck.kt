package ru.dratalia.vpn.core.util

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.dratalia.vpn.core.net.ServiceNetwork

/** См. [AppUpdate]. Читает манифест с сервера релизов и решает, нужно ли предлагать
 *  обновление.
 */
object AppUpdateCheck {
    /** URL к manifest'у. */
    const val MANIFEST_URL = "https://downloads.example/downloads/latest.json"

    /** Сколько не предлагать снова отложенное обновление того же versionCode.
     *  3 дня. */
    const val SNOOZE_MS: Long = 3L * 24L * 60L * 60L * 1000L

    /** Разрешённый host для download URL — защита от подмены на clone-домен. */
    private const val DOWNLOAD_HOST = "downloads.example"

    // ignoreUnknownKeys: новые поля в manifest'е игнорируются вместо ошибки разбора.
    // isLenient: допускается нестрогий JSON.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Redirects are not followed, so a 3xx answer counts as unsuccessful and fetch returns null.
     */
    private val client by lazy {
        ServiceNetwork.run { OkHttpClient.Builder().bypassTunnelForService() }
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Качает manifest, парсит, и если нужно обновиться — возвращает AppUpdate.
     * Null, если: manifest недоступен, platform отключён, версия ≤ текущей, URL не проходит
     * домен-проверку. Не кидает исключения.
     */
    suspend fun fetch(
        currentCode: Int,
        currentVersion: String,
        packageName: String,
    ): AppUpdate? = withContext(Dispatchers.IO) {
        // Any exception from the call or from parsing ends as null.
        runCatching {
            val req = Request.Builder()
                .url(MANIFEST_URL)
                .header("Accept", "application/json")
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                // At most 64 KiB of the body is read, and a longer manifest is cut off there.
                val body = resp.peekBody(64 * 1024).string()
                parse(body, currentCode, currentVersion, packageName)
            }
        }.getOrNull()
    }

    fun parse(body: String, currentCode: Int, currentVersion: String, packageName: String): AppUpdate? {
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull() ?: return null
        val android = (root as? JsonObject)
            ?.get("platforms")
            ?.let { it as? JsonObject }
            ?.get("android")
            ?.let { it as? JsonObject }
            ?: return null

        // A missing or non-boolean enabled counts as disabled.
        val enabled = (android["enabled"] as? JsonPrimitive)?.booleanOrNull ?: false
        if (!enabled) return null

        val versionCode = (android["version_code"] as? JsonPrimitive)?.intOrNull ?: return null
        if (versionCode <= currentCode) return null

        // Package name check: manifest с чужим package пропускаем.
        val pkg = parseString(android, "package")
        // An empty package skips the check. Otherwise the name must match exactly or sit below it:
        // pkg "a.b" accepts "a.b.debug" but not "a.bc".
        if (pkg.isNotEmpty() && packageName != pkg && !packageName.startsWith("$pkg.")) return null

        val version = parseString(android, "version").ifEmpty { return null }
        if (version.length > 24) return null

        val url = parseString(android, "url").toHttpUrlOrNull() ?: return null
        if (!url.isHttps) return null
        // Защита: URL должен вести на наш домен, иначе обновление не предлагается.
        if (url.host != DOWNLOAD_HOST && !url.host.endsWith(".downloads.example")) return null

        val minVersion = parseString(android, "min_version")
        val required = minVersion.isNotEmpty() && compareVersions(currentVersion, minVersion) < 0

        return AppUpdate(version, versionCode, url.toString(), required)
    }

    private fun parseString(obj: JsonObject, key: String): String {
        val raw = obj[key] as? JsonPrimitive ?: return ""
        // Non-string values, such as a numeric version, read as "" and are treated like missing
        // ones.
        if (!raw.isString) return ""
        return raw.content.trim()
    }

    /** Semantic-version-like compare "1.2.3" vs "1.1.0". Грубая дельта на числовые
     *  компоненты; не обрабатывает pre-release (например 1.0.0-rc1 — кладём как 1.0.0). */
    fun compareVersions(a: String, b: String): Int {
        // Text after the first '-' is dropped, and non-numeric or missing parts count as 0, so
        // "1.2" equals "1.2.0-rc1".
        val ai = a.substringBefore('-').split('.').map { it.trim().toIntOrNull() ?: 0 }
        val bi = b.substringBefore('-').split('.').map { it.trim().toIntOrNull() ?: 0 }
        val n = maxOf(ai.size, bi.size)
        for (i in 0 until n) {
            val ac = ai.getOrElse(i) { 0 }
            val bc = bi.getOrElse(i) { 0 }
            if (ac != bc) return ac.compareTo(bc)
        }
        return 0
    }

    /**
     * Решает: предлагать ли обновление. Обязательное (required=true) —
     * всегда. Обычное — только если юзер не snoozed'ил этот versionCode
     * в течение последних [SNOOZE_MS].
     */
    fun shouldOffer(update: AppUpdate, snoozedCode: Int, snoozedAtMs: Long, nowMs: Long): Boolean {
        if (update.required) return true
        if (snoozedCode != update.versionCode) return true
        // The snooze holds only while 0 <= now - snoozedAt < SNOOZE_MS (259200000 ms), and a clock
        // set back before snoozedAt offers again. Snoozed at 0, the update is offered at 259200000
        // but not at 172800000.
        return nowMs - snoozedAtMs !in 0 until SNOOZE_MS
    }
}
