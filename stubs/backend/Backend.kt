// Stand-in for the app's backend (service.example API, sub.service.example feed and native devices,
// downloads.example update manifest, the device sign-in page of the vpn-service.example web site and the
// vpn-shop.example checkout page), written from the app's own calls. State lives in memory. E-mail is not sent:
// one-time codes are printed on standard output. Billing answers unpaid: no payment ever succeeds, so an
// account's paid period (Account.expiresAt) is only ever set by code among the tests.
package backendstub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val random = SecureRandom()
private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

private fun randomId(length: Int) = String(CharArray(length) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

private fun now(): Instant = Instant.now()

/** An account, keyed by e-mail. */
class Account(val email: String) {
    val id: String = UUID.randomUUID().toString()

    /** End of the paid period; null until paid. Billing here never succeeds: only test code sets it. */
    @Volatile
    var expiresAt: Instant? = null

    /** Whether the card is charged again at the period's end; cancelling turns it off, only test code turns it on. */
    @Volatile
    var autoRenew = false
    val subscriptionToken: String = randomId(16)
    val deviceLimit = 5
    internal val proxyUuid = UUID.randomUUID().toString()
    internal val slots = LinkedHashMap<String, Slot>()
    internal val feedDevices = LinkedHashMap<String, String>() // X-HWID -> ref
    internal val messages = mutableListOf<JsonObject>()
    val active: Boolean get() = expiresAt?.isAfter(now()) == true
}

/** A sign-in grant: an access or refresh token of an account, valid until [expiresAt]. */
class Grant(val account: Account, @Volatile var expiresAt: Instant)

/** A one-time e-mail code. */
class Code(val code: String, val expiresAt: Instant) {
    internal var attempts = 0
}

internal class Slot(val id: String, val deviceId: String, val body: JsonObject) {
    var lastSeen: Instant = now()
}

/** A TV pairing or a website device sign-in: created by a device, claimed by an account, polled with a secret. */
internal class Handshake(val name: String?, val deviceId: String?) {
    val id: String = UUID.randomUUID().toString()
    val secret = randomId(32)
    val expiresAt: Instant = now().plus(Duration.ofMinutes(10))
    var grant: JsonObject? = null
}

private class Payment(val id: String, val account: Account)

private class HttpError(val code: Int, val detail: String) : Exception(detail)

private class Reply(
    val code: Int,
    val body: Any,
    val type: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
)

private class Req(val host: String, val method: String, val path: String, val query: Map<String, String>, val headers: Headers, raw: String) {
    val json: JsonObject by lazy {
        if (raw.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrElse { throw HttpError(422, "Invalid JSON body") }
    }

    fun str(key: String): String? = (json[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    fun header(name: String): String? = headers.getFirst(name)?.trim()?.takeIf { it.isNotEmpty() }
}

private fun el(value: Any?): JsonElement =
    when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Instant -> JsonPrimitive(value.truncatedTo(ChronoUnit.SECONDS).toString())
        is Iterable<*> -> JsonArray(value.map(::el))
        else -> error("not JSON: $value")
    }

/** A JSON object of the pairs whose value is not null. */
private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { (k, v) -> k to el(v) })

private val EMAIL = Regex("^[^@\\s<>\"'&]+@[^@\\s<>\"'&]+\\.[^@\\s<>\"'&]+$")
private val ACCESS_TTL = Duration.ofHours(1)
private val REFRESH_TTL = Duration.ofDays(30)

class Backend internal constructor(private val data: JsonObject, nodePorts: List<Int>) {
    /** Accounts by e-mail (lower case). */
    val accounts = ConcurrentHashMap<String, Account>()

    /** The one-time code last mailed to each e-mail address. */
    val codes = ConcurrentHashMap<String, Code>()
    val accessTokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val payments = HashMap<String, Payment>()
    private val tvSessions = HashMap<String, Handshake>()
    private val loginSessions = HashMap<String, Handshake>()
    private val realityKey = randomId(43)
    private val shortId = randomHex(4)
    private val nodes = data["nodes"]!!.jsonArray.mapIndexed { i, n -> n.jsonObject.let { Triple(it.s("host"), it.s("tag"), nodePorts[i]) } }

    private fun JsonObject.s(key: String) = this[key]!!.jsonPrimitive.content

    internal fun handle(ex: HttpExchange) {
        val reply =
            try {
                val uri = ex.requestURI
                val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
                val req = Req(host, ex.requestMethod, uri.rawPath, query, ex.requestHeaders, ex.requestBody.readBytes().decodeToString())
                synchronized(this) { route(req) }
            } catch (e: HttpError) {
                Reply(e.code, obj("detail" to e.detail))
            } catch (e: Exception) {
                e.printStackTrace()
                Reply(500, obj("detail" to "Internal Server Error"))
            }
        val bytes = reply.body.toString().toByteArray()
        ex.responseHeaders["Content-Type"] = reply.type
        reply.headers.forEach { (k, v) -> ex.responseHeaders[k] = v }
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(r: Req): Reply =
        when (r.host) {
            "service.example" -> Reply(200, api(r, r.path.removePrefix("/mobile/client/v1")))
            "sub.service.example" -> sub(r)
            "downloads.example" ->
                if (r.method == "GET" && r.path == "/downloads/latest.json") Reply(200, data["update"]!!) else throw HttpError(404, "Not Found")
            "vpn-service.example" -> loginPage(r)
            "vpn-shop.example" -> page("Оплата недоступна: платёжный сервис здесь не подключён, счёт остаётся неоплаченным.")
            else -> throw HttpError(404, "Unknown host")
        }

    private fun api(r: Req, p: String): JsonElement {
        val get = r.method == "GET"
        val post = r.method == "POST"
        val tv = Regex("/mobile/tv/pairing/sessions/([^/]+)(/claim)?").matchEntire(p)?.groupValues
        val login = Regex("/mobile/auth/device-login/sessions/([^/]+)").matchEntire(p)?.groupValues
        val byToken = Regex("/subscription/([^/]+)/devices(/revoke)?").matchEntire(p)?.groupValues
        return when {
            get && p == "/health" -> obj("status" to "ok")
            post && p == "/mobile/auth/email/signup/request-code" -> {
                mailCode(email(r.str("email")))
                obj("ok" to true)
            }
            post && p == "/mobile/auth/email/signup/confirm-code" ->
                checkCode(email(r.str("email")), r.str("code")).let { (account, created) -> grant(account, created) }
            post && p == "/mobile/auth/token-login" -> {
                val account = accounts.values.find { it.subscriptionToken == r.str("token") } ?: throw HttpError(404, "Подписка не найдена")
                grant(account, false)
            }
            post && p == "/mobile/auth/refresh" -> {
                val token = r.str("refresh_token")
                val grant = refreshTokens[token]?.takeIf { it.expiresAt.isAfter(now()) } ?: throw HttpError(401, "Invalid refresh token")
                grant(grant.account, null, token)
            }
            get && p == "/mobile/user/me" -> profile(auth(r))
            get && p == "/mobile/app/config" -> data["app_config"]!!
            get && p == "/mobile/app/banners" ->
                JsonArray(data["banners"]!!.jsonArray.filter { r.query["placement"]?.equals(it.jsonObject.s("placement")) ?: true })
            get && p == "/mobile/payment/plans" -> data["plans"]!!
            get && p == "/mobile/payment/catalog" -> data["catalog"]!!
            get && p == "/mobile/payment/policy" -> data["policy"]!!.also { auth(r) }
            post && p == "/mobile/payment/checkout" -> checkout(auth(r), r)
            get && p == "/mobile/payment/status" -> {
                val account = auth(r)
                val payment = payments[r.query["payment_id"]]?.takeIf { it.account === account } ?: throw HttpError(404, "Платёж не найден")
                obj("ok" to true, "status" to "pending", "payment_id" to payment.id)
            }
            get && p == "/mobile/payment/auto-renew-status" || post && p == "/mobile/payment/auto-renew-cancel" -> {
                val account = auth(r)
                if (post) account.autoRenew = false
                obj(
                    "ok" to true,
                    "account_key" to account.id,
                    "auto_renew" to account.autoRenew,
                    "subscription_status" to if (account.active) "active" else "inactive",
                    "subscription_expires_at" to account.expiresAt,
                    "message" to if (post) "Автопродление отключено" else if (account.autoRenew) "Автопродление включено" else "Автопродление не подключено",
                )
            }
            post && p == "/mobile/commercial/native-delivery" -> delivery(auth(r))
            post && p == "/mobile/devices/register" -> register(auth(r), r.str("device_id") ?: throw HttpError(422, "device_id required"), r.json)
            get && p == "/mobile/devices" -> devices(auth(r))
            post && p == "/mobile/devices/revoke" -> revoke(auth(r), r.str("registry_slot_id"))
            byToken != null -> {
                val account = accounts.values.find { it.subscriptionToken == byToken[1] } ?: throw HttpError(404, "Подписка не найдена")
                when {
                    get && byToken[2].isEmpty() -> devices(account)
                    post && byToken[2].isNotEmpty() -> revoke(account, r.str("registry_slot_id"))
                    else -> throw HttpError(405, "Method Not Allowed")
                }
            }
            get && p == "/mobile/support/messages" -> obj("messages" to auth(r).messages)
            post && p == "/mobile/support/messages" -> support(auth(r), r.str("text") ?: throw HttpError(422, "Пустое сообщение"))
            post && p == "/mobile/tv/pairing/sessions" -> handshake(tvSessions, r, tv = true)
            tv != null && get && tv[2].isEmpty() -> poll(tvSessions[tv[1]], r)
            tv != null && post && tv[2].isNotEmpty() -> claimTv(auth(r), tvSessions[tv[1]])
            post && p == "/mobile/auth/device-login/sessions" -> handshake(loginSessions, r, tv = false)
            login != null && get -> poll(loginSessions[login[1]], r)
            else -> throw HttpError(404, "Not Found")
        }
    }

    // ---- sign-in ----

    private fun email(raw: String?): String = raw?.lowercase()?.takeIf(EMAIL::matches) ?: throw HttpError(422, "invalid_email")

    private fun mailCode(email: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = Code(code, now().plus(Duration.ofMinutes(10)))
        println("[backend-stub] mail to $email: your sign-in code is $code")
    }

    /** Checks a code mailed to [email]; five wrong tries spend it. Gives the account (made now if new) and whether it is new. */
    private fun checkCode(email: String, code: String?): Pair<Account, Boolean> {
        val sent = codes[email]?.takeIf { it.expiresAt.isAfter(now()) } ?: throw HttpError(400, "invalid_code")
        if (sent.code != code) {
            if (++sent.attempts >= 5) codes.remove(email)
            throw HttpError(400, "invalid_code")
        }
        codes.remove(email)
        val created = !accounts.containsKey(email)
        return accounts.getOrPut(email) { Account(email) } to created
    }

    private fun grant(account: Account, created: Boolean?, refresh: String? = null): JsonObject {
        val access = randomId(40)
        accessTokens[access] = Grant(account, now().plus(ACCESS_TTL))
        val refreshToken = refresh ?: randomId(48).also { refreshTokens[it] = Grant(account, now().plus(REFRESH_TTL)) }
        return obj(
            "access_token" to access,
            "refresh_token" to refreshToken,
            "token_type" to "bearer",
            "expires_in" to ACCESS_TTL.seconds,
            "account_created" to created,
        )
    }

    private fun auth(r: Req): Account {
        val token = r.header("Authorization")?.removePrefix("Bearer ")?.trim()
        return accessTokens[token]?.takeIf { it.expiresAt.isAfter(now()) }?.account ?: throw HttpError(401, "Not authenticated")
    }

    private fun profile(account: Account) =
        obj(
            "user_id" to account.id,
            "plan" to if (account.active) "full" else "none",
            "subscription_expires_at" to account.expiresAt,
            "has_active_subscription" to account.active,
            "device_slots_connected" to account.slots.size,
            "device_slots_limit" to account.deviceLimit,
            "subscription_token" to account.subscriptionToken,
        )

    // ---- billing: answers unpaid ----

    private fun checkout(account: Account, r: Req): JsonObject {
        val plan = r.str("plan_id")
        if (data["plans"]!!.jsonArray.none { it.jsonObject.s("id") == plan }) throw HttpError(404, "Тариф не найден")
        if (r.str("payment_method") !in setOf("card", "sbp")) throw HttpError(422, "Неизвестный способ оплаты")
        val autoRenew = (r.json["auto_renew"] as? JsonPrimitive)?.booleanOrNull ?: true
        val payment = Payment(UUID.randomUUID().toString(), account).also { payments[it.id] = it }
        return obj(
            "payment_id" to payment.id,
            "confirmation_url" to "https://vpn-shop.example/pay/${payment.id}",
            "billing_mode" to if (autoRenew) "recurring" else "one_time",
            "auto_renew_requested" to autoRenew,
            "auto_renew_active" to false,
            "provider" to "lava",
        )
    }

    // ---- subscription delivery and feed ----

    private fun delivery(account: Account): JsonObject {
        val feed = "https://sub.service.example/${account.subscriptionToken}"
        val ready = account.active
        return obj(
            "canonical_delivery" to
                obj(
                    "delivery_mode" to "canonical_native",
                    "readiness" to if (ready) "ready" else "inactive",
                    "subscription_url" to feed.takeIf { ready },
                    "feed_url" to feed.takeIf { ready },
                    "expires_at" to account.expiresAt.takeIf { ready },
                ),
        )
    }

    private fun sub(r: Req): Reply {
        val action = Regex("/__proon/devices/(list|unbind)").matchEntire(r.path)?.groupValues?.get(1)
        val token = if (action != null) r.str("short_uuid") else r.path.removePrefix("/")
        val account = accounts.values.find { it.subscriptionToken == token } ?: throw HttpError(404, "Not Found")
        val hwid = r.header("X-HWID") ?: throw HttpError(400, "X-HWID required")
        if (action != null && r.method == "POST") {
            if (action == "unbind") {
                val bound = account.feedDevices.entries.find { it.value == r.str("ref") } ?: throw HttpError(409, "Device gone")
                account.feedDevices.remove(bound.key)
            }
            return Reply(200, nativeDevices(account, hwid))
        }
        if (r.method != "GET" || action != null) throw HttpError(405, "Method Not Allowed")
        if (!account.active) throw HttpError(403, "Subscription inactive")
        if (hwid !in account.feedDevices) {
            if (account.feedDevices.size >= account.deviceLimit) {
                val placeholder = obj("type" to "vless", "tag" to "Превышен лимит устройств", "server" to "sub.service.example", "server_port" to 1, "uuid" to account.proxyUuid)
                return Reply(200, obj("outbounds" to listOf(placeholder)))
            }
            account.feedDevices[hwid] = randomHex(12)
        }
        val outbounds =
            nodes.map { (host, tag, port) ->
                val reality = obj("enabled" to true, "public_key" to realityKey, "short_id" to shortId)
                val tls = obj("enabled" to true, "server_name" to host, "utls" to obj("enabled" to true, "fingerprint" to "chrome"), "reality" to reality)
                obj("type" to "vless", "tag" to tag, "server" to host, "server_port" to port, "uuid" to account.proxyUuid, "flow" to "xtls-rprx-vision", "tls" to tls)
            }
        return Reply(200, obj("outbounds" to outbounds), headers = mapOf("X-ProON-Auto-Reality-Keys" to realityKey))
    }

    private fun nativeDevices(account: Account, hwid: String) =
        obj(
            "connected" to account.feedDevices.size,
            "limit" to account.deviceLimit,
            "full" to (account.feedDevices.size >= account.deviceLimit),
            "can_unbind" to true,
            "devices" to account.feedDevices.map { (h, ref) -> obj("ref" to ref, "current" to (h == hwid)) },
        )

    // ---- device slots ----

    private fun register(account: Account, deviceId: String, body: JsonObject): JsonObject {
        val slot =
            account.slots.values.find { it.deviceId == deviceId }
                ?: run {
                    if (account.slots.size >= account.deviceLimit) throw HttpError(403, "DEVICE_LIMIT_REACHED")
                    Slot(UUID.randomUUID().toString(), deviceId, body).also { account.slots[it.id] = it }
                }
        slot.lastSeen = now()
        return obj(
            "ok" to true,
            "registry_slot_id" to slot.id,
            "device_id" to deviceId,
            "device_limit" to account.deviceLimit,
            "connected_devices_count" to account.slots.size,
        )
    }

    private fun devices(account: Account) =
        obj(
            "devices" to
                account.slots.values.map {
                    fun f(key: String) = (it.body[key] as? JsonPrimitive)?.contentOrNull
                    obj(
                        "registry_slot_id" to it.id,
                        "device_id" to it.deviceId,
                        "display_name" to (f("display_name") ?: f("device_name")),
                        "last_seen_at" to it.lastSeen,
                        "status" to "active",
                        "counts_toward_limit" to true,
                        "platform" to f("platform"),
                        "device_type" to f("device_type"),
                        "model" to f("model"),
                    )
                },
        )

    private fun revoke(account: Account, slotId: String?): JsonObject {
        account.slots.remove(slotId) ?: throw HttpError(404, "Устройство не найдено")
        return obj("ok" to true)
    }

    // ---- support ----

    private fun support(account: Account, text: String): JsonObject {
        fun message(role: String, body: String) = obj("id" to UUID.randomUUID().toString(), "role" to role, "text" to body, "created_at" to now())
        val user = message("user", text).also { account.messages += it }
        val ticket = account.messages.count { it["role"]?.jsonPrimitive?.content == "user" }
        val agent = message("agent", "Обращение №$ticket получено. Оператор ответит в этом чате.").also { account.messages += it }
        return obj("user_message" to user, "agent_message" to agent)
    }

    // ---- TV pairing and website device sign-in ----

    private fun handshake(sessions: MutableMap<String, Handshake>, r: Req, tv: Boolean): JsonObject {
        val session = Handshake(r.str("display_name"), r.str("device_id")).also { sessions[it.id] = it }
        val link = if (tv) "proon://tv-pair/${session.id}" else "proon://auth/done?session_id=${session.id}"
        return obj(
            "ok" to true,
            "session_id" to session.id,
            "expires_at" to session.expiresAt,
            "pairing_code" to session.id.take(8).uppercase().takeIf { tv },
            "connect_url" to "https://vpn-service.example/tv/pair/${session.id}".takeIf { tv },
            "login_url" to "https://vpn-service.example/device-login/${session.id}".takeIf { !tv },
            "deep_link" to link,
            "poll_secret" to session.secret,
        )
    }

    private fun poll(session: Handshake?, r: Req): JsonObject {
        if (session == null) throw HttpError(404, "Сессия не найдена")
        if (r.header("X-Pairing-Secret") != session.secret) throw HttpError(403, "Invalid pairing secret")
        val grant = session.grant
        val status = if (grant != null) "claimed" else if (session.expiresAt.isAfter(now())) "pending" else "expired"
        return JsonObject(obj("ok" to true, "session_id" to session.id, "status" to status, "expires_at" to session.expiresAt) + grant.orEmpty())
    }

    /** What a claimed session hands to the polling device: tokens, subscription token and profile. */
    private fun sessionGrant(account: Account) =
        JsonObject(grant(account, false) + obj("subscription_token" to account.subscriptionToken, "user" to profile(account)))

    private fun claimTv(account: Account, session: Handshake?): JsonObject {
        if (session == null || !session.expiresAt.isAfter(now())) throw HttpError(404, "Сессия TV не найдена или истекла")
        if (session.grant != null) throw HttpError(409, "TV уже привязан")
        register(account, session.deviceId ?: session.id, obj("display_name" to session.name, "device_type" to "tv", "platform" to "android_tv"))
        session.grant = sessionGrant(account)
        return obj(
            "ok" to true,
            "status" to "claimed",
            "session_id" to session.id,
            "tv_display_name" to session.name,
            "device_slots_connected" to account.slots.size,
            "device_slots_limit" to account.deviceLimit,
        )
    }

    /**
     * The web site's device sign-in page (the login_url): asks for an e-mail, mails a code, and on the right code
     * signs the waiting device in. E.g. GET https://vpn-service.example/device-login/<session>?email=a@b.example&code=123456
     */
    private fun loginPage(r: Req): Reply {
        val id = r.path.removePrefix("/device-login/")
        val session = loginSessions[id]?.takeIf { it.expiresAt.isAfter(now()) } ?: return page("Сессия входа не найдена или истекла.")
        if (session.grant != null) return page("Вход выполнен. Вернитесь в приложение.")
        val email = r.query["email"]
        val code = r.query["code"]
        return try {
            when {
                email == null -> page("Вход в приложение", "<input name=email placeholder=E-mail>")
                code == null -> {
                    mailCode(email(email))
                    page("Код отправлен на $email", "<input type=hidden name=email value=\"$email\"><input name=code placeholder=Код>")
                }
                else -> {
                    session.grant = sessionGrant(checkCode(email(email), code).first)
                    page("Вход выполнен. Вернитесь в приложение.")
                }
            }
        } catch (e: HttpError) {
            page("Ошибка: ${e.detail}", "<input name=email placeholder=E-mail>")
        }
    }

    private fun page(text: String, form: String = "") =
        Reply(
            200,
            "<!doctype html><meta charset=utf-8><p>$text</p>" +
                (if (form.isEmpty()) "" else "<form method=get>$form<button>Далее</button></form>"),
            "text/html; charset=utf-8",
        )
}
