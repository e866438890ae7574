package ru.dratalia.vpn.core.state

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.dratalia.vpn.core.api.ApiException
import ru.dratalia.vpn.core.model.DefaultPaymentPlans
import ru.dratalia.vpn.core.model.ExternalCatalog
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.PaymentPolicy
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.util.SingBoxFeedLocations

class VpnAppState(context: Context) {
    private val storage = IdentityStorage(context.applicationContext)
    private val _locations = MutableStateFlow<List<VPNLocation>>(emptyList())
    val locations: StateFlow<List<VPNLocation>> = _locations.asStateFlow()
    private val _plans = MutableStateFlow<List<PaymentPlan>>(emptyList())
    private val _paymentPolicy = MutableStateFlow(PaymentPolicy.fallback)
    val paymentPolicy: StateFlow<PaymentPolicy> = _paymentPolicy.asStateFlow()

    private var cachedHappFeedUrl: String? = null
    private var cachedHappFeedBody: String? = null
    private var cachedHappFeedAtMs = 0L

    /** Locations from the subscription feed; null without a token, without a feed or when it has none. */
    private suspend fun loadHappFeedLocations(): List<VPNLocation>? {
        // Either token is enough to try the feed.
        if (storage.getAccessToken().isNullOrBlank() && storage.getSubscriptionToken().isNullOrBlank()) {
            return null
        }
        val body = loadHappFeedBody() ?: return null
        return SingBoxFeedLocations.locationsFromFeedBody(body, api.usesNativeDelivery).takeIf { it.isNotEmpty() }
    }

    /** Host and port per location id, from the feed, the location itself or the known hosts. */
    private suspend fun loadFeedEndpoints(): Map<String, Pair<String, Int>> {
        val body = loadHappFeedBody()
        val endpoints = if (body != null) SingBoxFeedLocations.endpointsFromFeedBody(body) else emptyMap()
        val merged = endpoints.toMutableMap()
        // A location's own host overrides the feed; known hosts only fill gaps.
        for (location in _locations.value) {
            val host = location.host?.trim().orEmpty()
            if (host.isNotEmpty()) {
                // A missing port defaults to 443.
                merged[location.id] = host to (location.port ?: 443)
            } else if (!merged.containsKey(location.id)) {
                SingBoxFeedLocations.knownHost(location.id)?.let { merged[location.id] = it }
            }
        }
        // Once locations are loaded, ids not among them are dropped. With no locations, every feed
        // entry is kept.
        if (_locations.value.isNotEmpty()) {
            val validIds = _locations.value.mapTo(mutableSetOf(), VPNLocation::id)
            val filtered = linkedMapOf<String, Pair<String, Int>>()
            for ((id, hostPort) in merged) {
                if (id in validIds) filtered[id] = hostPort
            }
            merged.clear()
            merged.putAll(filtered)
            for (location in _locations.value) {
                if (merged.containsKey(location.id)) continue
                val host = location.host?.trim().orEmpty()
                if (host.isNotEmpty()) {
                    merged[location.id] = host to (location.port ?: 443)
                } else {
                    SingBoxFeedLocations.knownHost(location.id)?.let { merged[location.id] = it }
                }
            }
        }
        return merged
    }

    private suspend fun loadHappFeedBody(): String? {
        // In native delivery a missing URL or failed fetch throws instead of returning null, so
        // callers see the error rather than an absent feed.
        if (api.usesNativeDelivery) {
            val feedUrl = nativeConfig().singboxUrl
                ?: throw ApiException("Нет ссылки подписки")
            val deviceHwid = storage.ensureDeviceId()
            return SingBoxFeedLocations.fetchBody(feedUrl, deviceHwid)
                ?: throw ApiException(
                    "Не удалось загрузить подписку. Проверьте лимит устройств и доступность сети",
                )
        }
        // Any failure from nativeConfig() is treated as "no feed" here.
        val feedUrl = runCatching { nativeConfig() }.getOrNull()
            ?.let { it.singboxUrl ?: it.subscriptionUrl }
            ?: return null
        val now = System.currentTimeMillis()
        // Non-native feed bodies are reused for 5 minutes (300,000 ms) per URL; a different URL or
        // an older entry triggers a new fetch.
        if (cachedHappFeedUrl == feedUrl && now - cachedHappFeedAtMs < 5 * 60_000L) {
            cachedHappFeedBody?.let { return it }
        }
        // A failed fetch returns null and leaves the previous cache entry unchanged.
        val body = SingBoxFeedLocations.fetchBody(feedUrl) ?: return null
        cachedHappFeedUrl = feedUrl
        cachedHappFeedBody = body
        cachedHappFeedAtMs = now
        return body
    }

    suspend fun refreshPlans(): List<PaymentPlan> {
        // A failed or empty response keeps the plans already held. Only when none are held does it
        // fall back to DefaultPaymentPlans.all.
        val plans = runCatching { api.paymentPlans() }.getOrDefault(emptyList())
            .ifEmpty { if (_plans.value.isNotEmpty()) _plans.value else DefaultPaymentPlans.all }
        _plans.value = plans
        return plans
    }

    suspend fun loadCatalog(): ExternalCatalog = api.externalCatalog()

    suspend fun refreshPaymentPolicy(): PaymentPolicy {
        val policy = runCatching { api.paymentPolicy() }.getOrNull()
        // A failed fetch keeps the last policy, which starts as PaymentPolicy.fallback.
        if (policy != null) {
            _paymentPolicy.value = policy
        }
        return policy ?: _paymentPolicy.value
    }

}
