/*
 * An in-memory ApiClient that answers calls from MockFixtures or from values built on the spot,
 * with short coroutine delays standing in for network time. An optional ScreenshotHarness picks
 * fixture variants through its sheet value. Most calls hold no state. The exceptions are the
 * native device list, which unbinding rewrites in place, and the device-login pair of fields.
 * Those fields link createDeviceLoginSession to pollDeviceLoginSession, so a poll can only report
 * "claimed" for the session that was created last.
 */
package ru.dratalia.vpn.core.mock

import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.dratalia.vpn.core.api.ApiClient
import ru.dratalia.vpn.core.api.NativeDevicesException
import ru.dratalia.vpn.core.model.AppConfig
import ru.dratalia.vpn.core.model.AuthTokens
import ru.dratalia.vpn.core.model.AutoRenewCancelResult
import ru.dratalia.vpn.core.model.AutoRenewStatusResult
import ru.dratalia.vpn.core.model.CheckoutResult
import ru.dratalia.vpn.core.model.DeviceLoginCreateResult
import ru.dratalia.vpn.core.model.DeviceLoginPollResult
import ru.dratalia.vpn.core.model.DeviceRegisterResult
import ru.dratalia.vpn.core.model.ExternalCatalog
import ru.dratalia.vpn.core.model.ExternalProfile
import ru.dratalia.vpn.core.model.NativeDeviceList
import ru.dratalia.vpn.core.model.PayMethod
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.PaymentPolicy
import ru.dratalia.vpn.core.model.PaymentStatusResult
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.model.StealthEncryptionInfo
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.SupportMessage
import ru.dratalia.vpn.core.model.SupportSendResult
import ru.dratalia.vpn.core.model.TvPairingClaimResult
import ru.dratalia.vpn.core.model.TvPairingCreateResult
import ru.dratalia.vpn.core.model.TvPairingPollResult
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConfig
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.model.VPNSessionConfig
import ru.dratalia.vpn.core.model.VPNStatus
import ru.dratalia.vpn.core.state.ScreenshotHarness
import ru.dratalia.vpn.core.support.SupportChatEngine

/** In-memory ApiClient for UI development. Delays simulate network. */
class MockApiClient(
    private val harness: ScreenshotHarness? = null
) : ApiClient {
    /**
     * Seeded only when the sheet is "devices". Otherwise it stays null, and both nativeDevices and
     * unbindNativeDevice throw NotOffered, because nothing else ever assigns a list to it.
     */
    private var nativeDevices: NativeDeviceList? = if (harness?.sheet == "devices") MockFixtures.nativeDevices else null

    /**
     * Read from the harness on every access. A null harness gives a null sheet, so every sheet
     * check falls through to the default fixtures.
     */
    private val sheet: String? get() = harness?.sheet

    /**
     * Only one device-login session is remembered. Each create call overwrites both fields, so
     * earlier session ids never match again.
     */
    private var mockDeviceLoginId: String? = null
    private var mockDeviceLoginClaimedAt: Long = 0L

    /**
     * Base latency in milliseconds. Calls divide it for shorter waits: 300 / 2 = 150, 300 / 3 =
     * 100 and 300 / 4 = 75.
     */
    private val delayMs = 300L

    override suspend fun health(): Boolean {
        delay(delayMs)
        return true
    }

    override suspend fun appConfig(): AppConfig = MockFixtures.appConfig

    /**
     * A null placement matches every banner. A non-null placement keeps only banners whose
     * placement is equal to it.
     */
    override suspend fun banners(placement: String?): List<PromoBanner> =
        MockFixtures.banners.filter { placement == null || it.placement == placement }

    override suspend fun tokenLogin(token: String, deviceId: String): AuthTokens = MockFixtures.tokens

    override suspend fun refresh(refreshToken: String): AuthTokens = MockFixtures.tokens

    /**
     * The "trial" sheet swaps in the new-user fixture. Any other sheet, or none, gets the regular
     * user.
     */
    override suspend fun me(): UserProfile =
        if (sheet == "trial") MockFixtures.newUser else MockFixtures.user

    override suspend fun vpnConfig(): VPNConfig =
        if (sheet == "devices") MockFixtures.nativeVpnConfig else MockFixtures.vpnConfig

    /**
     * feedUrl and hwid are ignored. The result depends only on the stored list.
     */
    override suspend fun nativeDevices(feedUrl: String, hwid: String): NativeDeviceList {
        delay(delayMs / 3)
        return nativeDevices ?: throw NativeDevicesException.NotOffered()
    }

    override suspend fun unbindNativeDevice(feedUrl: String, ref: String, hwid: String): NativeDeviceList {
        delay(delayMs / 3)
        val current = nativeDevices ?: throw NativeDevicesException.NotOffered()
        // Removes every device whose ref matches. An unknown ref leaves the list as it was, but
        // the counts below are still recomputed.
        val updatedDevices = current.devices.filterNot { it.ref == ref }
        val updated = current.copy(
            connected = updatedDevices.size,
            devices = updatedDevices,
            full = current.limit?.let { updatedDevices.size >= it } ?: false,
        )
        // Stored so that later nativeDevices calls see the removal. Unbinding is the only path
        // that changes this list after construction.
        nativeDevices = updated
        return updated
    }

    override suspend fun vpnLocations(): List<VPNLocation> = MockFixtures.locations

    override suspend fun vpnStatus(): VPNStatus = MockFixtures.vpnStatus

    override suspend fun vpnSessionConfig(
        locationId: String,
        mode: String,
        stealth: String,
        region: String,
    ): VPNSessionConfig {
        // The same outbound object is placed both as singboxOutbound and under "outbounds" in
        // singboxConfig.
        val outbound = buildJsonObject {
            put("type", "vless")
            put("tag", "mock")
        }
        return VPNSessionConfig(
            locationId = locationId,
            mode = if (mode == "smart") "smart" else "full",
            plan = mode,
            displayName = "Mock $locationId",
            vlessUri = "vless://mock@127.0.0.1:443?encryption=none#mock",
            singboxOutbound = outbound,
            singboxConfig = buildJsonObject {
                put("outbounds", outbound)
            },
            stealthLevel = if (stealth == "auto") "max" else stealth,
            encryption = StealthEncryptionInfo(transport = "mock"),
            region = region,
            regionRisk = "high",
        )
    }

    override suspend fun externalProfiles(): List<ExternalProfile> = MockFixtures.externalProfiles

    override suspend fun paymentPlans(): List<PaymentPlan> = MockFixtures.plans

    override suspend fun paymentPolicy(): PaymentPolicy = PaymentPolicy()

    override suspend fun externalCatalog(): ExternalCatalog {
        delay(delayMs / 3)
        return MockFixtures.catalog
    }

    override suspend fun checkout(
        planId: String,
        method: PayMethod,
        clientId: String,
        deviceId: String,
        autoRenew: Boolean,
    ): CheckoutResult {
        delay(delayMs)
        // Each checkout gets a fresh lowercase UUID, which the confirmation URL carries along with
        // the plan id and the method's raw value.
        val id = java.util.UUID.randomUUID().toString().lowercase()
        return CheckoutResult(
            paymentId = id,
            confirmationUrl = "proon://pay/success?payment_id=$id&provider=mock&plan=$planId&method=${method.raw}",
            if (autoRenew) "recurrent" else "one_time",
            autoRenewRequested = autoRenew,
            autoRenewActive = autoRenew,
            provider = "mock",
        )
    }

    /**
     * The status reports no auto-renewal even right after a checkout that asked for it, because no
     * checkout state is kept.
     */
    override suspend fun autoRenewStatus(clientId: String): AutoRenewStatusResult {
        delay(delayMs / 4)
        return AutoRenewStatusResult(
            ok = true,
            autoRenew = false,
            message = "Автопродление не найдено.",
        )
    }

    override suspend fun cancelAutoRenew(clientId: String): AutoRenewCancelResult {
        delay(delayMs / 4)
        return AutoRenewCancelResult(ok = true, autoRenew = false, message = "Автопродление отключено.")
    }

    /**
     * Any payment id, known or not, is reported as succeeded with the same demo subscription
     * token.
     */
    override suspend fun paymentStatus(paymentId: String): PaymentStatusResult {
        delay(delayMs / 2)
        return PaymentStatusResult(
            ok = true,
            status = "succeeded",
            paymentId = paymentId,
            subscriptionUrl = "https://app-service.example/connect/demo-token-abc",
            subscriptionToken = "demo-token-abc",
        )
    }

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
    ) = DeviceRegisterResult(
        ok = true,
        registrySlotId = deviceId,
        deviceId = deviceId,
        deviceLimit = 5,
        connectedDevicesCount = MockFixtures.devices.size,
        devices = MockFixtures.devices,
    )

    override suspend fun listDevices(token: String?): List<SubscriptionDevice> = MockFixtures.devices

    /**
     * Revoking does nothing, so listDevices keeps returning the full fixture list afterwards.
     */
    override suspend fun revokeDevice(token: String?, registrySlotId: String) = Unit

    /**
     * Support history and sending are delegated to SupportChatEngine. Sending adds no mock delay
     * of its own.
     */
    override suspend fun supportMessages(clientId: String): List<SupportMessage> {
        delay(delayMs / 3)
        return SupportChatEngine.load(clientId)
    }

    override suspend fun sendSupportMessage(clientId: String, text: String): SupportSendResult =
        SupportChatEngine.send(text, clientId)

    override suspend fun createTvPairingSession(
        deviceId: String,
        displayName: String,
        platform: String,
        deviceType: String,
        appName: String,
    ): TvPairingCreateResult {
        delay(delayMs)
        val sessionId = java.util.UUID.randomUUID().toString().lowercase()
        return TvPairingCreateResult(
            sessionId = sessionId,
            pairingCode = "MOCK-1234",
            expiresAt = "2099-01-01T00:00:00",
            connectUrl = "https://app-service.example/tv/pair/$sessionId",
            deepLink = "proon://tv-pair/$sessionId",
            pollSecret = "mock-tv-poll-secret",
        )
    }

    /**
     * Polling never advances past "pending". Claiming is a separate call that does not change what
     * a poll returns.
     */
    override suspend fun pollTvPairingSession(sessionId: String, pollSecret: String): TvPairingPollResult {
        delay(delayMs / 2)
        return TvPairingPollResult(sessionId = sessionId, status = "pending")
    }

    override suspend fun claimTvPairingSession(sessionId: String): TvPairingClaimResult {
        delay(delayMs)
        return TvPairingClaimResult(
            status = "claimed",
            sessionId = sessionId,
            tvDisplayName = "Mock TV",
        )
    }

    override suspend fun createDeviceLoginSession(
        deviceId: String,
        displayName: String,
        platform: String,
        deviceType: String,
        language: String,
    ): DeviceLoginCreateResult {
        delay(delayMs / 2)
        val sessionId = java.util.UUID.randomUUID().toString().lowercase()
        // Remembered so that a poll can tell whether it is asking about this session.
        mockDeviceLoginId = sessionId
        // The mock session becomes claimed after a short delay
        mockDeviceLoginClaimedAt = System.currentTimeMillis() + 2500
        return DeviceLoginCreateResult(
            sessionId = sessionId,
            expiresAt = "2099-01-01T00:00:00",
            loginUrl = "https://app-service.example/app/?device_login=$sessionId&lang=$language",
            deepLink = "proon://auth/done?session_id=$sessionId",
            pollSecret = "mock-device-login-poll-secret",
        )
    }

    override suspend fun pollDeviceLoginSession(sessionId: String, pollSecret: String): DeviceLoginPollResult {
        delay(delayMs / 3)
        // Both the id and the time must match. A stale id, or an id when no session was ever
        // created (the remembered id is then null), stays pending forever.
        if (sessionId == mockDeviceLoginId && System.currentTimeMillis() >= mockDeviceLoginClaimedAt) {
            // A claimed result hands back the fixture tokens and user, the same ones tokenLogin
            // and me return without the trial sheet.
            return DeviceLoginPollResult(
                sessionId = sessionId,
                status = "claimed",
                accessToken = MockFixtures.tokens.accessToken,
                refreshToken = MockFixtures.tokens.refreshToken,
                subscriptionToken = MockFixtures.user.subscriptionToken,
                user = MockFixtures.user,
            )
        }
        return DeviceLoginPollResult(sessionId = sessionId, status = "pending")
    }
}
