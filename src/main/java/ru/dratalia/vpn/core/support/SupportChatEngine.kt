/*
 * Keeps per-client support threads, answers each user message with a canned reply chosen by
 * keyword, and filters messages before display. Threads live in an in-memory map keyed by client
 * id and, in the Context overloads, as one JSON string per client in a preferences DataStore. The
 * usual order is load(context, id) to fill the cache from storage, then send(context, ...), which
 * appends a user message and an agent reply to the cached thread and writes the whole list back.
 * visibleMessages and sanitizeForUser work on any list passed in and touch no state.
 */
package ru.dratalia.vpn.core.support

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import ru.dratalia.vpn.core.model.SupportMessage
import ru.dratalia.vpn.core.model.SupportSendResult

/**
 * The delegate yields a single store for this file name; each client's thread is one key inside
 * it.
 */
private val Context.supportStore: DataStore<Preferences> by preferencesDataStore("dratalia_support")

/** Локальный чат поддержки (Android): автоответы без облачного API. */
object SupportChatEngine {
    // Prepended to the client id to form the DataStore key, e.g. client "abc" is stored under
    // "ph_support_thread_abc"; load, clear and persist must all build the key the same way.
    private const val STORAGE_PREFIX = "ph_support_thread_"
    // Unknown fields in stored messages are skipped on decode instead of failing, so entries that
    // carry extra fields still load.
    private val json = Json { ignoreUnknownKeys = true }
    // Thread cache by client id; the Context-free load and send read and write only this map, and
    // persist sets it to the list it has just written.
    private val inMemory = mutableMapOf<String, List<SupportMessage>>()

    // Each prompt is plain text for reply's keyword matching, e.g. "Какой лимит трафика?" hits
    // "лимит" and gets the traffic answer, while "VPN не подключается" contains no keyword and
    // falls through to the generic answer.
    val quickTopics = listOf(
        QuickTopic("connect", "🔌 Подключение", "VPN не подключается"),
        QuickTopic("speed", "🐢 Скорость", "VPN работает медленно"),
        QuickTopic("pay", "💳 Оплата", "Проблема с оплатой / подписка не активировалась"),
        QuickTopic("traffic", "∞ Трафик", "Какой лимит трафика?"),
        QuickTopic("smart", "🧠 Smart", "Как работает Smart-режим?"),
        QuickTopic("devices", "📱 Устройства", "Сколько устройств можно подключить?"),
        QuickTopic("cancel", "⏹ Отмена", "Как отменить продление?"),
        QuickTopic("operator", "👤 Оператор", "Соедините с оператором"),
    )

    // Returns the cached thread only if it has at least one message; otherwise seeds the cache
    // with fresh welcome messages without writing to storage, so an empty cached list is treated
    // like a missing one.
    fun load(clientId: String): List<SupportMessage> {
        inMemory[clientId]?.let { if (it.isNotEmpty()) return it }
        val welcome = welcomeMessages()
        inMemory[clientId] = welcome
        return welcome
    }

    // Storage wins over the cache: a non-empty stored thread replaces whatever is cached. A
    // missing, blank or empty-list value is replaced by welcome messages, which persist writes to
    // both storage and the cache.
    suspend fun load(context: Context, clientId: String): List<SupportMessage> {
        val key = stringPreferencesKey(STORAGE_PREFIX + clientId)
        // first() takes the current snapshot of the preferences and stops collecting.
        val stored = context.supportStore.data.first()[key]
        if (!stored.isNullOrBlank()) {
            val messages = json.decodeFromString<List<SupportMessage>>(stored)
            if (messages.isNotEmpty()) {
                inMemory[clientId] = messages
                return messages
            }
        }
        val welcome = welcomeMessages()
        persist(context, clientId, welcome)
        return welcome
    }

    // Works only on the cache: if the Context overload of load has not filled it for this client,
    // the thread starts from new welcome messages. The user message is cached before the 700 ms
    // pause, so a load during the pause returns it without a reply. Nothing is written to storage
    // here.
    suspend fun send(text: String, clientId: String): SupportSendResult {
        // toMutableList makes a new list, so appending does not alter the list the cache held
        // before.
        val current = load(clientId).toMutableList()
        // The trimmed text is what gets stored, and it also drives language detection and keyword
        // matching.
        val trimmed = text.trim()
        val userMessage = SupportMessage(
            id = UUID.randomUUID().toString().lowercase(),
            role = "user",
            text = trimmed,
            createdAt = nowIso(),
        )
        current += userMessage
        inMemory[clientId] = current
        delay(700)
        val lang = detectLanguage(trimmed)
        val agentMessage = SupportMessage(
            id = UUID.randomUUID().toString().lowercase(),
            role = "agent",
            text = reply(trimmed, lang),
            createdAt = nowIso(),
        )
        current += agentMessage
        inMemory[clientId] = current
        return SupportSendResult(userMessage = userMessage, agentMessage = agentMessage)
    }

    // Delegates to the cache-only send, then writes the whole cached thread, so storage ends up
    // holding both new messages together with everything before them.
    suspend fun send(context: Context, text: String, clientId: String): SupportSendResult {
        val result = send(text, clientId)
        val messages = inMemory[clientId].orEmpty()
        persist(context, clientId, messages)
        return result
    }

    // Drops both the cache entry and the stored key, so the next load of either kind starts again
    // from welcome messages.
    suspend fun clear(context: Context, clientId: String) {
        inMemory.remove(clientId)
        val key = stringPreferencesKey(STORAGE_PREFIX + clientId)
        context.supportStore.edit { it.remove(key) }
    }

    // Keeps only user, agent and operator roles, compared case-insensitively, cleans each text and
    // reports operator messages as agent with the role lowercased; e.g. role "Operator" with text
    // "[system] Pru Hub ready" becomes role "agent" with text "ProON ready".
    fun visibleMessages(messages: List<SupportMessage>): List<SupportMessage> =
        messages.mapNotNull { msg ->
            val role = msg.role.lowercase()
            // Messages with any other role are dropped entirely.
            if (role !in setOf("user", "agent", "operator")) return@mapNotNull null
            var cleaned = sanitizeForUser(msg.text)
            if (role != "user") {
                // Brand replacement applies only to non-user text. "Pru Hub" and "DRATALIA" both
                // become "ProON".
                cleaned = cleaned.replace(Regex("(?i)pru\\s*hub"), "ProON")
            }
            // Checked after cleaning, so a message that held only a label or an id pair disappears
            // instead of showing up empty.
            if (cleaned.isBlank() || isTechnicalNoise(cleaned)) return@mapNotNull null
            msg.copy(role = if (role == "operator") "agent" else role, text = cleaned)
        }

    // Steps run in this order: trim, strip tags, remove leading labels, remove id assignments,
    // collapse whitespace runs. Blank input returns an empty string.
    fun sanitizeForUser(raw: String): String {
        var text = raw.trim()
        if (text.isEmpty()) return ""
        // Tags are stripped only when the text starts with '<', so markup later in plain text
        // stays; e.g. "<b>Hi</b> there" becomes " Hi  there" and then "Hi there".
        if (text.startsWith("<") && text.contains(">")) {
            text = text.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
        }
        // Anchored patterns run one after another, so a later-listed label exposed by an earlier
        // removal also goes, e.g. "Auto support reply: [system] hi" becomes "hi". The DEBUG
        // pattern erases from the label up to the first line break.
        listOf(
            Regex("(?i)^Auto support reply:\\s*"),
            Regex("(?i)^Авто жооп:\\s*"),
            Regex("(?i)^Авто жауап:\\s*"),
            Regex("(?i)^\\[system\\]\\s*"),
            Regex("(?i)^DEBUG[:\\s].*"),
        ).forEach { text = it.replace(text, "") }
        // Removes key=value or key: value pairs for these id names anywhere in the text, value up
        // to the next whitespace; e.g. "see device_id: ab12 now" becomes "see  now", and the last
        // step turns that into "see now".
        text = text.replace(Regex("(?i)\\b(client_id|user_id|registry_slot_id|device_id)\\s*[:=]\\s*\\S+"), "")
        // Only runs of two or more whitespace characters become one space, so a single line break
        // survives.
        return text.replace(Regex("\\s{2,}"), " ").trim()
    }

    // Text under two characters counts as noise; otherwise a case-insensitive substring match
    // against the list flags it, so any message that merely mentions a word such as "reality" is
    // hidden too.
    private fun isTechnicalNoise(text: String): Boolean {
        val lower = text.lowercase()
        if (lower.length < 2) return true
        return listOf(
            "traceback", "stack trace", "exception:", "nullpointer", "http 500", "http 502",
            "sing-box", "libbox", "vless://", "reality", "tls_fragment", "session-config",
            "bearer token", "{\"", "\"detail\"",
        ).any { it in lower }
    }

    // Writes the encoded list under the client's key and only then updates the cache; if the edit
    // throws, the cache keeps its previous value.
    private suspend fun persist(context: Context, clientId: String, messages: List<SupportMessage>) {
        val key = stringPreferencesKey(STORAGE_PREFIX + clientId)
        val encoded = json.encodeToString(messages)
        context.supportStore.edit { it[key] = encoded }
        inMemory[clientId] = messages
    }

    // Every seeded thread starts with the same two ids, "welcome-1" and "welcome-2"; the
    // timestamps come from the moment of the call.
    private fun welcomeMessages(): List<SupportMessage> {
        return listOf(
            SupportMessage("welcome-1", "agent", "Здравствуйте! 👋 Это поддержка ProON. Напишите вопрос — ответим здесь.", nowIso()),
            SupportMessage("welcome-2", "agent", "Можно выбрать тему ниже или описать проблему своими словами 🙂", nowIso()),
        )
    }

    private enum class UserLang { RU, EN, KY, KK }

    // Checks run in order and the first hit wins: the KY markers are tested before the single
    // letters, so text containing "ңыз" is KY even though "ң" alone would give KK. Otherwise
    // counts a–z letters against characters in the Cyrillic block; e.g. "slow vpn" scores 7 to 0
    // and is EN, while a tie, including empty text, gives RU.
    private fun detectLanguage(text: String): UserLang {
        val lower = text.lowercase()
        if ("ңыз" in lower || "үчүн" in lower || "жана" in lower) return UserLang.KY
        if ("қ" in lower || "ә" in lower || "ғ" in lower || "ң" in lower || "ұ" in lower) return UserLang.KK
        val latin = lower.count { it in 'a'..'z' }
        val cyr = lower.count { it in '\u0400'..'\u04FF' }
        return if (latin > cyr) UserLang.EN else UserLang.RU
    }

    // Keyed by the exact Russian reply text passed to tr, so changing a Russian reply in reply
    // without changing its key here sends English users the generic fallback.
    private val englishReplies = mapOf(
        "Сначала поможем здесь быстрым ответом. Если вопрос нестандартный — откройте Telegram, подключим человека." to
            "We will try a quick answer here first. If the issue is unusual, open Telegram and a support agent will join.",
        "Проверьте статус в чеке платёжной системы. Если списание прошло, а подписка не появилась — напишите сюда время и сумму платежа, разберём." to
            "Check the status in your payment receipt. If you were charged but the subscription did not appear, send the payment time and amount here.",
        "Возврат возможен, если услуга не работает по нашей вине или подписка не выдана в течение 48 часов после оплаты." to
            "A refund is available if the service fails because of us or the subscription is not issued within 48 hours after payment.",
        "Откройте Настройки → Подписка → «Отключить автопродление». Доступ сохранится до конца уже оплаченного периода." to
            "Open Settings → Subscription → Turn off auto-renewal. Access remains active until the paid period ends.",
        "Актуальные тарифы и цены загружаются с сервера и всегда показаны в разделе «Купить»." to
            "Current plans and prices are loaded from the server and always shown in the Buy section.",
        "Трафик безлимитный. Ограничение только по числу устройств — оно зависит от тарифа, ваш лимит смотрите в Настройки → Устройства." to
            "Traffic is unlimited. Only the number of devices is limited — it depends on your plan; see your limit in Settings → Devices.",
        "Smart-режим: банки и госуслуги идут напрямую, а заблокированные сервисы — через VPN. Включается во вкладке «Режим»." to
            "Smart mode sends local banks and public services directly, while blocked services use the VPN. Enable it on the Mode tab.",
        "В режиме «По сайтам» через VPN идут только выбранные сервисы. Остальной интернет — напрямую." to
            "In Per-site mode, only selected services use the VPN. Other internet traffic connects directly.",
        "Попробуйте другой сервер на Главной или переподключите VPN." to
            "Try another server on Home or reconnect the VPN.",
        "Маскировка на вкладке «Режим» реально меняет профиль подключения. При смене режима VPN переподключается автоматически. Для сложных сетей выберите «Скрытый» или «Максимум»." to
            "Traffic masking changes the connection profile. The VPN reconnects automatically after a mode change. Use Hidden or Maximum on filtered networks.",
        "Smart-режим сам направит нужный трафик. Или включите сервис в режиме «По сайтам»." to
            "Smart mode routes the required traffic automatically. You can also enable the service in Per-site mode.",
        "Сколько устройств входит в подписку, зависит от тарифа: телефон, планшет, ПК и Android TV. Ваш лимит — в Настройки → Устройства." to
            "The number of devices depends on your plan: phones, tablets, computers and Android TV. Your limit is in Settings → Devices.",
        "Оплатите тариф → получите токен → войдите в приложении → нажмите «Подключить»." to
            "Choose a plan → receive a token → sign in to the app → tap Connect.",
        "Токен подписки можно вставить в Настройки → «Войти по токену». Или на Главной нажмите «У меня уже есть подписка»." to
            "Paste the subscription token in Settings → Sign in with token, or tap I already have a subscription on Home.",
        "Приняли обращение 🙂 Уточните, пожалуйста: оплата, трафик, устройства, Smart-режим или подключение. Если вопрос сложный — откройте Telegram." to
            "Got it 🙂 Please choose a topic: payment, traffic, devices, Smart mode, or connection. For a complex issue, open Telegram.",
    )

    // EN swaps the Russian text for its English entry or a fixed fallback; KY and KK keep the
    // Russian text and append a fixed line pointing to an operator in Telegram; RU returns it
    // unchanged.
    private fun tr(ru: String, lang: UserLang): String = when (lang) {
        UserLang.EN -> englishReplies[ru] ?: "Please open Telegram from Support and describe the issue."
        UserLang.KY -> "$ru\n\nОператор керек болсо Telegram'га өтүңүз."
        UserLang.KK -> "$ru\n\nОператор керек болса Telegram-ға өтіңіз."
        UserLang.RU -> ru
    }

    // Branches are tried top to bottom on the lowercased text and the first matching keyword
    // decides, so order sets priority; e.g. "refund for payment" matches "payment" in the second
    // branch and never reaches the refund answer, and "slow plan" gets the prices answer. Keywords
    // are substrings, so "planet" also triggers the prices answer through "plan".
    private fun reply(text: String, lang: UserLang): String {
        val t = text.lowercase()
        return when {
            "оператор" in t || "human" in t || "agent" in t ->
                tr("Сначала поможем здесь быстрым ответом. Если вопрос нестандартный — откройте Telegram, подключим человека.", lang)
            ("оплат" in t || "платёж" in t || "платеж" in t || "чек" in t || "payment" in t ||
                ("subscription" in t && "not activate" in t) ||
                ("подписк" in t && "не акт" in t)) ->
                tr("Проверьте статус в чеке платёжной системы. Если списание прошло, а подписка не появилась — напишите сюда время и сумму платежа, разберём.", lang)
            "возврат" in t || "верн" in t || "refund" in t ->
                tr("Возврат возможен, если услуга не работает по нашей вине или подписка не выдана в течение 48 часов после оплаты.", lang)
            "отмен" in t || "продлен" in t || "cancel" in t || "renew" in t ->
                tr("Откройте Настройки → Подписка → «Отключить автопродление». Доступ сохранится до конца уже оплаченного периода.", lang)
            "цена" in t || "стоит" in t || "тариф" in t || "price" in t || "cost" in t || "plan" in t ->
                tr("Актуальные тарифы и цены загружаются с сервера и всегда показаны в разделе «Купить».", lang)
            "трафик" in t || "лимит" in t || "гб" in t || "traffic" in t || "limit" in t ->
                tr("Трафик безлимитный. Ограничение только по числу устройств — оно зависит от тарифа, ваш лимит смотрите в Настройки → Устройства.", lang)
            "умн" in t || "smart" in t || "банк" in t || "bank" in t ->
                tr("Smart-режим: банки и госуслуги идут напрямую, а заблокированные сервисы — через VPN. Включается во вкладке «Режим».", lang)
            "сайт" in t || "домен" in t || "site" in t || "domain" in t ->
                tr("В режиме «По сайтам» через VPN идут только выбранные сервисы. Остальной интернет — напрямую.", lang)
            "медлен" in t || "скорост" in t || "slow" in t || "speed" in t ->
                tr("Попробуйте другой сервер на Главной или переподключите VPN.", lang)
            "маск" in t || "скрыт" in t || "шифр" in t || "dpi" in t ||
                "mask" in t || "hidden" in t || "encrypt" in t ->
                tr("Маскировка на вкладке «Режим» реально меняет профиль подключения. При смене режима VPN переподключается автоматически. Для сложных сетей выберите «Скрытый» или «Максимум».", lang)
            "youtube" in t || "тикtok" in t || "instagram" in t ->
                tr("Smart-режим сам направит нужный трафик. Или включите сервис в режиме «По сайтам».", lang)
            "устройств" in t || "device" in t ->
                tr("Сколько устройств входит в подписку, зависит от тарифа: телефон, планшет, ПК и Android TV. Ваш лимит — в Настройки → Устройства.", lang)
            "установ" in t || "как начать" in t || "install" in t || "get started" in t ->
                tr("Оплатите тариф → получите токен → войдите в приложении → нажмите «Подключить».", lang)
            "токен" in t || "войти" in t || "token" in t || "sign in" in t ->
                tr("Токен подписки можно вставить в Настройки → «Войти по токену». Или на Главной нажмите «У меня уже есть подписка».", lang)
            else -> tr(
                "Приняли обращение 🙂 Уточните, пожалуйста: оплата, трафик, устройства, Smart-режим или подключение. Если вопрос сложный — откройте Telegram.",
                lang,
            )
        }
    }

    // Instant.toString gives ISO-8601 in UTC with a trailing Z.
    private fun nowIso(): String = Instant.now().toString()
}
