/*
 * Wraps the mobile backend's JSON endpoints behind ApiClient: each public method picks a path,
 * HTTP method, body and whether a bearer token is needed, then calls request or requestRaw, which
 * run OkHttp on the IO dispatcher and turn failed replies into ApiException with a user-facing
 * message. request decodes the reply with the shared lenient Json, while requestRaw returns text
 * for callers that decode lists themselves. The access token is read from accessTokenProvider on
 * each authorized call and never stored here. The tariff catalog uses its own client, fixed
 * address and size limit instead of requestRaw.
 */
package ru.dratalia.vpn.core.api

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dratalia.vpn.core.model.AppConfig
import ru.dratalia.vpn.core.model.AuthTokens
import ru.dratalia.vpn.core.model.AutoRenewCancelResult
import ru.dratalia.vpn.core.model.AutoRenewStatusResult
import ru.dratalia.vpn.core.model.CheckoutResult
import ru.dratalia.vpn.core.model.DeviceLoginCreateResult
import ru.dratalia.vpn.core.model.DeviceLoginPollResult
import ru.dratalia.vpn.core.model.DeviceRegisterResult
import ru.dratalia.vpn.core.model.DevicesResponse
import ru.dratalia.vpn.core.model.ExternalCatalog
import ru.dratalia.vpn.core.model.ExternalProfile
import ru.dratalia.vpn.core.model.HealthResponse
import ru.dratalia.vpn.core.model.OkResponse
import ru.dratalia.vpn.core.model.PayMethod
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.PaymentPolicy
import ru.dratalia.vpn.core.model.PaymentStatusResult
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.SupportMessage
import ru.dratalia.vpn.core.model.SupportMessagesResponse
import ru.dratalia.vpn.core.model.SupportSendResult
import ru.dratalia.vpn.core.model.TvPairingClaimResult
import ru.dratalia.vpn.core.model.TvPairingCreateResult
import ru.dratalia.vpn.core.model.TvPairingPollResult
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConfig
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.model.VPNSessionConfig
import ru.dratalia.vpn.core.model.VPNStatus
import ru.dratalia.vpn.core.net.ServiceNetwork

/**
 * accessTokenProvider is a suspend lambda, so every authorized request can read the token current
 * at that moment; a null result makes requestRaw fail with 401 before any network call.
 */
class RealApiClient(
    private val accessTokenProvider: suspend () -> String?,
    private val baseUrl: String = "https://service.example/mobile/client/v1",
) : ApiClient {
    /**
     * Shared by every decode and encode in this class, so its settings apply to all responses and
     * request bodies alike.
     */
    private val json =
        Json {
            // Extra fields the server adds to a reply are skipped instead of failing decoding.
            ignoreUnknownKeys = true
            // Lenient parsing also accepts loosely formatted JSON, such as unquoted string values.
            isLenient = true
        }
    /**
     * Used by requestRaw for all baseUrl calls; redirects are off, so a 3xx reply is not followed
     * and ends up as a failed response in requestRaw.
     */
    private val client =
        ServiceNetwork.run { OkHttpClient.Builder().bypassTunnelForService() }
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

    /** Каталог тарифов загружается с основного сайта, а не с baseUrl. */
    private val catalogClient =
        ServiceNetwork.run { OkHttpClient.Builder().bypassTunnelForService() }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

    /**
     * True only when baseUrl is left at its default value; vpnConfig and vpnLocations switch their
     * behaviour on this.
     */
    override val usesNativeDelivery: Boolean
        get() = baseUrl == "https://service.example/mobile/client/v1"

    /**
     * The reply text is discarded; only a non-success status matters, because requestRaw throws
     * for it.
     */
    override suspend fun requestEmailCode(email: String) {
        requestRaw(
            path = "/mobile/auth/email/signup/request-code",
            method = "POST",
            body = EmailBody(email = email),
        )
    }

    /**
     * Sent without a bearer token, since requestRaw defaults auth to false; the reply is decoded
     * as AuthTokens.
     */
    override suspend fun confirmEmailCode(
        email: String,
        code: String,
        deviceId: String,
    ): AuthTokens =
        json.decodeFromString(
            requestRaw(
                path = "/mobile/auth/email/signup/confirm-code",
                method = "POST",
                body = EmailBody(email = email, code = code, deviceId = deviceId),
            ),
        )

    /**
     * A reachable server that answers with any status other than "ok" yields false, while a
     * non-success HTTP status throws from requestRaw instead of returning false.
     */
    override suspend fun health(): Boolean {
        val raw = requestRaw(path = "/health", method = "GET", body = null, auth = false)
        return json.decodeFromString<HealthResponse>(raw).status == "ok"
    }

    override suspend fun appConfig(): AppConfig =
        json.decodeFromString(
            requestRaw(path = "/mobile/app/config", method = "GET", body = null, auth = false),
        )

    /**
     * placement is appended to the query unencoded; null requests every placement.
     */
    override suspend fun banners(placement: String?): List<PromoBanner> {
        val path =
            if (placement != null) {
                "/mobile/app/banners?placement=$placement"
            } else {
                "/mobile/app/banners"
            }
        val raw = requestRaw(path = path, method = "GET", body = null, auth = false)
        // Decoded with an explicit list serializer because requestRaw returns plain text rather
        // than a typed value.
        return json.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(PromoBanner.serializer()),
            raw,
        )
    }

    override suspend fun tokenLogin(
        token: String,
        deviceId: String,
    ): AuthTokens =
        json.decodeFromString(
            requestRaw(
                path = "/mobile/auth/token-login",
                method = "POST",
                body = TokenBody(token = token, deviceId = deviceId),
            ),
        )

    /**
     * Sent without the access token, so it can run while the current access token is missing or
     * rejected.
     */
    override suspend fun refresh(refreshToken: String): AuthTokens =
        json.decodeFromString(
            requestRaw(
                path = "/mobile/auth/refresh",
                method = "POST",
                body = RefreshBody(refreshToken = refreshToken),
            ),
        )

    override suspend fun me(): UserProfile = request(path = "/mobile/user/me", method = "GET", body = null, auth = true)

    /**
     * With a custom baseUrl the config comes from the API; with the default, NativeSubscription
     * supplies it from the current access token.
     */
    override suspend fun vpnConfig(): VPNConfig {
        if (!usesNativeDelivery) {
            return request(path = "/mobile/vpn/config", method = "GET", body = null, auth = true)
        }
        // A missing access token is passed as blank, which config rejects with 401.
        return NativeSubscription.config(accessTokenProvider().orEmpty())
    }

    override suspend fun vpnLocations(): List<VPNLocation> {
        // With native delivery no location list is fetched and callers receive an empty list.
        if (usesNativeDelivery) return emptyList()
        return json.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(VPNLocation.serializer()),
            requestRaw(path = "/mobile/vpn/locations", method = "GET", body = null, auth = false),
        )
    }

    override suspend fun vpnStatus(): VPNStatus = request(path = "/mobile/vpn/status", method = "GET", body = null, auth = true)

    override suspend fun vpnSessionConfig(
        locationId: String,
        mode: String,
        stealth: String,
        region: String,
    ): VPNSessionConfig {
        // Each parameter is form-encoded as UTF-8, so for example a locationId of "de fra" is sent
        // as "de+fra" and an "&" cannot split the query.
        val path =
            "/mobile/vpn/session-config?location_id=${java.net.URLEncoder.encode(locationId, "UTF-8")}" +
                "&mode=${java.net.URLEncoder.encode(mode, "UTF-8")}" +
                "&stealth=${java.net.URLEncoder.encode(stealth, "UTF-8")}" +
                "&region=${java.net.URLEncoder.encode(region, "UTF-8")}"
        return request(path = path, method = "GET", body = null, auth = true)
    }

    override suspend fun externalProfiles(): List<ExternalProfile> =
        json.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(ExternalProfile.serializer()),
            requestRaw(path = "/mobile/external-profiles", method = "GET", body = null, auth = true),
        )

    /**
     * Uses every requestRaw default: GET, no body and no bearer token.
     */
    override suspend fun paymentPlans(): List<PaymentPlan> =
        json.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(PaymentPlan.serializer()),
            requestRaw(path = "/mobile/payment/plans"),
        )

    /**
     * Runs the blocking OkHttp call on the IO dispatcher, like requestRaw, but with
     * catalogClient's shorter timeouts and no auth or client-version headers.
     */
    override suspend fun externalCatalog(): ExternalCatalog =
        withContext(Dispatchers.IO) {
            val request =
                Request.Builder()
                    .url("https://service.example/mobile/payment/catalog")
                    .header("Origin", "https://service.example")
                    .header("Accept", "application/json")
                    .get()
                    .build()
            // use closes the response on every path out of the block, including the throws below.
            catalogClient.newCall(request).execute().use { response ->
                if (response.code != 200) {
                    throw ApiException("Не удалось загрузить тарифы (HTTP ${response.code})", response.code)
                }
                val source = response.body?.source() ?: throw ApiException("Пустой ответ сервера")
                // Ответ больше 256 КиБ считается некорректным.
                if (source.request(262_145L)) {
                    throw ApiException("Некорректный ответ сервера")
                }
                // Any decoding failure is replaced by a single ApiException without an HTTP code,
                // so callers see one message for every malformed catalog.
                val root =
                    runCatching { json.decodeFromString<ExternalCatalog>(source.readUtf8()) }
                        .getOrElse { throw ApiException("Каталог не распознан") }
                // A catalog that decodes but lacks periods or tariffs is rejected, so callers may
                // assume both lists hold at least one entry.
                if (root.periodMonths.isEmpty() || root.tariffs.isEmpty()) {
                    throw ApiException("Каталог пуст")
                }
                root
            }
        }

    override suspend fun paymentPolicy(): PaymentPolicy =
        json.decodeFromString(
            requestRaw(path = "/mobile/payment/policy", method = "GET", body = null, auth = true),
        )

    /**
     * PayMethod is sent as its raw string in the paymentMethod field.
     */
    override suspend fun checkout(
        planId: String,
        method: PayMethod,
        clientId: String,
        deviceId: String,
        autoRenew: Boolean,
    ): CheckoutResult =
        request(
            path = "/mobile/payment/checkout",
            method = "POST",
            body =
                CheckoutBody(
                    planId = planId,
                    paymentMethod = method.raw,
                    clientId = clientId,
                    deviceId = deviceId,
                    autoRenew = autoRenew,
                ),
            auth = true,
        )

    override suspend fun paymentStatus(paymentId: String): PaymentStatusResult =
        request(
            path = "/mobile/payment/status?payment_id=$paymentId",
            method = "GET",
            body = null,
            auth = true,
        )

    /**
     * clientId is URL-encoded so characters such as "&" or spaces cannot break the query string.
     */
    override suspend fun autoRenewStatus(clientId: String): AutoRenewStatusResult {
        val encoded = java.net.URLEncoder.encode(clientId, "UTF-8")
        return request(
            path = "/mobile/payment/auto-renew-status?client_id=$encoded",
            method = "GET",
            body = null,
            auth = true,
        )
    }

    override suspend fun cancelAutoRenew(clientId: String): AutoRenewCancelResult =
        request(
            path = "/mobile/payment/auto-renew-cancel",
            method = "POST",
            body = AutoRenewCancelBody(clientId = clientId),
            auth = true,
        )

    /**
     * Sent without a bearer token, because the device creating the pairing session is not yet
     * signed in; vendor and OS name are fixed strings and the rest of the device details come from
     * ClientMeta.
     */
    override suspend fun createTvPairingSession(
        deviceId: String,
        displayName: String,
        platform: String,
        deviceType: String,
        appName: String,
    ): TvPairingCreateResult =
        request(
            path = "/mobile/tv/pairing/sessions",
            method = "POST",
            body =
                TvPairingCreateBody(
                    deviceId = deviceId,
                    displayName = displayName,
                    platform = platform,
                    deviceType = deviceType,
                    vendor = "Google",
                    model = ClientMeta.model,
                    osName = "Android TV",
                    osVersion = ClientMeta.osVersion,
                    appName = appName,
                    clientVersion = ClientMeta.appVersion,
                ),
            auth = false,
        )

    /**
     * Authorized by the poll secret in X-Pairing-Secret rather than a bearer token.
     */
    override suspend fun pollTvPairingSession(
        sessionId: String,
        pollSecret: String,
    ): TvPairingPollResult {
        val encoded = java.net.URLEncoder.encode(sessionId, "UTF-8")
        return request(
            path = "/mobile/tv/pairing/sessions/$encoded",
            method = "GET",
            body = null,
            auth = false,
            headers = mapOf("X-Pairing-Secret" to pollSecret),
        )
    }

    /**
     * Run from a signed-in device with its bearer token; EmptyBody is serialized as the request
     * body for the POST.
     */
    override suspend fun claimTvPairingSession(sessionId: String): TvPairingClaimResult {
        val encoded = java.net.URLEncoder.encode(sessionId, "UTF-8")
        return request(
            path = "/mobile/tv/pairing/sessions/$encoded/claim",
            method = "POST",
            body = EmptyBody(),
            auth = true,
        )
    }

    /**
     * Like the TV pairing flow, this starts unauthenticated; a blank manufacturer is sent as null
     * rather than an empty string.
     */
    override suspend fun createDeviceLoginSession(
        deviceId: String,
        displayName: String,
        platform: String,
        deviceType: String,
        language: String,
    ): DeviceLoginCreateResult =
        request(
            path = "/mobile/auth/device-login/sessions",
            method = "POST",
            body =
                DeviceLoginCreateBody(
                    deviceId = deviceId,
                    platform = platform,
                    displayName = displayName,
                    deviceType = deviceType,
                    manufacturer = ClientMeta.manufacturer.ifBlank { null },
                    model = ClientMeta.model,
                    osFamily = "Android",
                    osVersion = ClientMeta.osVersion,
                    appName = "Sample App",
                    appVersion = ClientMeta.appVersion,
                    language = language,
                ),
            auth = false,
        )

    override suspend fun pollDeviceLoginSession(
        sessionId: String,
        pollSecret: String,
    ): DeviceLoginPollResult {
        val encoded = java.net.URLEncoder.encode(sessionId, "UTF-8")
        return request(
            path = "/mobile/auth/device-login/sessions/$encoded",
            method = "GET",
            body = null,
            auth = false,
            headers = mapOf("X-Pairing-Secret" to pollSecret),
        )
    }

    /**
     * Optional fields fall back where the server needs a value: platform becomes "android" and
     * clientVersion becomes ClientMeta.appVersion.
     */
    override suspend fun registerDevice(
        deviceId: String,
        deviceName: String?,
        displayName: String?,
        vendor: String?,
        model: String?,
        osName: String?,
        osVersion: String?,
        deviceType: String?,
        platform: String?,
        clientVersion: String?,
    ): DeviceRegisterResult {
        return request(
            path = "/mobile/devices/register",
            method = "POST",
            body =
                RegisterDeviceBody(
                    deviceId = deviceId,
                    deviceName = deviceName,
                    displayName = displayName,
                    vendor = vendor,
                    model = model,
                    osName = osName,
                    osVersion = osVersion,
                    deviceType = deviceType,
                    platform = platform ?: "android",
                    appName = "Sample App",
                    clientVersion = clientVersion ?: ClientMeta.appVersion,
                ),
            auth = true,
        )
    }

    /**
     * Tries the authorized endpoint first, and only after a 401 from it falls back to the
     * subscription-token endpoint; any other ApiException is rethrown unchanged.
     */
    override suspend fun listDevices(token: String?): List<SubscriptionDevice> {
        // A blank token from the provider counts as no token, so the authorized attempt is
        // skipped.
        val access = accessTokenProvider()?.takeIf { it.isNotBlank() }
        if (access != null) {
            try {
                val response: DevicesResponse =
                    request(path = "/mobile/devices", method = "GET", body = null, auth = true)
                return response.devices
            } catch (err: ApiException) {
                if (err.code != 401) throw err
            }
        }
        // With no subscription token, a signed-in user whose token was rejected gets a 401, while
        // a signed-out user gets an empty list.
        if (token.isNullOrBlank()) {
            if (access != null) throw ApiException("Требуется авторизация", 401)
            return emptyList()
        }
        // The subscription token is placed in the path as given and sent without a bearer token.
        val response: DevicesResponse =
            request(path = "/subscription/$token/devices", method = "GET", body = null, auth = false)
        return response.devices
    }

    /**
     * Same fallback order as listDevices, except that having neither a valid access token nor a
     * subscription token always throws 401.
     */
    override suspend fun revokeDevice(
        token: String?,
        registrySlotId: String,
    ) {
        val access = accessTokenProvider()?.takeIf { it.isNotBlank() }
        if (access != null) {
            try {
                request<OkResponse>(
                    path = "/mobile/devices/revoke",
                    method = "POST",
                    body = RevokeBody(registrySlotId = registrySlotId),
                    auth = true,
                )
                return
            } catch (err: ApiException) {
                if (err.code != 401) throw err
            }
        }
        if (token.isNullOrBlank()) {
            throw ApiException("Требуется авторизация", 401)
        }
        request<OkResponse>(
            path = "/subscription/$token/devices/revoke",
            method = "POST",
            body = RevokeBody(registrySlotId = registrySlotId),
            auth = false,
        )
    }

    /**
     * Returns only the messages list, unwrapped from the response object.
     */
    override suspend fun supportMessages(clientId: String): List<SupportMessage> =
        request<SupportMessagesResponse>(
            path = "/mobile/support/messages?client_id=${java.net.URLEncoder.encode(clientId, "UTF-8")}",
            method = "GET",
            body = null,
            auth = true,
        ).messages

    override suspend fun sendSupportMessage(
        clientId: String,
        text: String,
    ): SupportSendResult =
        request(
            path = "/mobile/support/messages",
            method = "POST",
            body = SupportSendBody(clientId = clientId, text = text),
            auth = true,
        )

    /**
     * Builds the URL by trimming trailing slashes from baseUrl and appending path, so a baseUrl
     * ending in "/v1/" plus "/health" gives ".../v1/health" with one slash.
     */
    private suspend fun requestRaw(
        path: String,
        method: String = "GET",
        body: Any? = null,
        auth: Boolean = false,
        headers: Map<String, String> = emptyMap(),
    ): String =
        withContext(Dispatchers.IO) {
            val builder =
                Request.Builder()
                    .url(baseUrl.trimEnd('/') + path)
                    .header("Accept", "application/json")
                    .header("Origin", "https://service.example")
                    .header("X-Client-Platform", "android")
                    .header("X-Client-Version", ClientMeta.appVersion)
            // Caller headers are applied after the defaults, and header replaces an existing value
            // of the same name, so callers can override any default.
            headers.forEach { (name, value) -> builder.header(name, value) }
            if (auth) {
                // A missing token fails before any network call, with the same 401 a server
                // rejection would give.
                val token = accessTokenProvider() ?: throw ApiException("Требуется авторизация", 401)
                builder.header("Authorization", "Bearer $token")
            }
            if (body != null) {
                // Each body type is encoded with its own serializer; any other body type throws
                // IllegalArgumentException.
                val payload =
                    when (body) {
                        is EmailBody -> json.encodeToString(EmailBody.serializer(), body)
                        is TokenBody -> json.encodeToString(TokenBody.serializer(), body)
                        is RefreshBody -> json.encodeToString(RefreshBody.serializer(), body)
                        is CheckoutBody -> json.encodeToString(CheckoutBody.serializer(), body)
                        is RevokeBody -> json.encodeToString(RevokeBody.serializer(), body)
                        is SupportSendBody -> json.encodeToString(SupportSendBody.serializer(), body)
                        is RegisterDeviceBody -> json.encodeToString(RegisterDeviceBody.serializer(), body)
                        is TvPairingCreateBody -> json.encodeToString(TvPairingCreateBody.serializer(), body)
                        is DeviceLoginCreateBody -> json.encodeToString(DeviceLoginCreateBody.serializer(), body)
                        is EmptyBody -> json.encodeToString(EmptyBody.serializer(), body)
                        is AutoRenewCancelBody -> json.encodeToString(AutoRenewCancelBody.serializer(), body)
                        else -> throw IllegalArgumentException("Unknown body type")
                    }
                builder.method(method, payload.toRequestBody("application/json".toMediaType()))
            } else if (method != "GET") {
                // OkHttp refuses POST and similar methods without a body, so a non-GET call with
                // no body sends an empty one.
                builder.method(method, ByteArray(0).toRequestBody())
            }
            val response = client.newCall(builder.build()).execute()
            // The body is read before the status checks because both the 403 check and
            // humanizeApiError need its text; a missing body counts as an empty string.
            val raw = response.body?.string().orEmpty()
            // Any 401 becomes the same sign-in message whatever the body says; listDevices and
            // revokeDevice rely on this code.
            if (response.code == 401) {
                throw ApiException("Требуется авторизация", 401)
            }
            // A 403 is treated as the device limit only when the body contains that marker; other
            // 403 replies go through humanizeApiError.
            if (response.code == 403 && raw.contains("DEVICE_LIMIT_REACHED")) {
                throw ApiException(
                    "Достигнут лимит устройств. Отключите другое устройство в Настройках.",
                    403,
                )
            }
            // isSuccessful covers 200 to 299, so redirects, which are not followed, are reported
            // as errors too.
            if (!response.isSuccessful) {
                throw ApiException(humanizeApiError(raw, response.code), response.code)
            }
            raw
        }

    /**
     * Turns a failed response into a user-facing message, preferring the JSON detail field, then
     * generic server wording, then the raw body trimmed to a readable length.
     */
    private fun humanizeApiError(
        raw: String,
        httpCode: Int,
    ): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            // An empty body leaves only the status code: for example an empty 503 gives the
            // temporary-unavailability message, while an empty 404 gives "HTTP 404".
            return when (httpCode) {
                500, 502, 503, 504 ->
                    "Сервер временно недоступен. Попробуйте ещё раз через минуту."
                else -> "HTTP $httpCode"
            }
        }
        // Parse errors and non-object JSON are swallowed by runCatching and fall through to the
        // text checks below; runCatching is inline, so the return statements inside leave
        // humanizeApiError itself.
        runCatching {
            val obj = json.parseToJsonElement(trimmed).jsonObject
            val detail = obj["detail"] ?: return@runCatching
            // A string detail is used as is; for an array each entry's msg is used, otherwise the
            // entry's JSON text, so [{"msg":"a"},{"msg":"b"}] becomes "a; b".
            val msg =
                when (detail) {
                    is JsonPrimitive -> detail.content
                    is JsonArray ->
                        detail.joinToString("; ") { el ->
                            ((el as? JsonObject)?.get("msg") as? JsonPrimitive)?.content ?: el.toString()
                        }
                    else -> null
                }
            if (!msg.isNullOrBlank()) {
                // A generic internal-error detail is replaced by advice to refresh locations or
                // pick another server.
                if (msg.contains("Internal Server Error", ignoreCase = true) ||
                    msg.equals("Internal Server Error", ignoreCase = true)
                ) {
                    return "Ошибка сервера при подключении. Обновите локации или попробуйте другой сервер."
                }
                return msg
            }
        }
        val lower = trimmed.lowercase()
        // Applies to any 5xx with a non-empty body, and to HTML pages mentioning a server error,
        // so markup never reaches the user.
        if (httpCode >= 500 ||
            lower.contains("internal server error") ||
            (trimmed.startsWith("<") && lower.contains("server error"))
        ) {
            return "Ошибка сервера при подключении. Обновите локации или попробуйте другой сервер."
        }
        // Long bodies are cut to 277 characters plus an ellipsis, so a 300-character body is shown
        // as 278 characters.
        return if (trimmed.length > 280) {
            trimmed.take(277) + "…"
        } else {
            trimmed
        }
    }

    /**
     * inline with reified T lets each caller choose the decoded type from its return type while
     * sharing requestRaw's error handling.
     */
    private suspend inline fun <reified T> request(
        path: String,
        method: String = "GET",
        body: Any? = null,
        auth: Boolean = false,
        headers: Map<String, String> = emptyMap(),
    ): T {
        val raw = requestRaw(path, method, body, auth, headers)
        return json.decodeFromString(raw)
    }
}
