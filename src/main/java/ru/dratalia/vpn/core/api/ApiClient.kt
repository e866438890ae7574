/*
 * Declares the suspending backend contract for sign-in, token refresh, device management, app
 * configuration, payments, banners, VPN session setup and support chat. Most methods are abstract.
 * The email-code login pair and externalCatalog have bodies that throw ApiException until an
 * implementation overrides them, and the native device list and unbind calls forward to
 * NativeDevicesClient. Device login and TV pairing each create a session and then poll it by
 * session id and poll secret. Some default arguments read shared values, ClientMeta.deviceType and
 * RegionRiskDetector.detectedRegionCode, again at each call.
 */
package ru.dratalia.vpn.core.api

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
import ru.dratalia.vpn.core.util.RegionRiskDetector

/**
 * Клиент backend-а.
 */
interface ApiClient {
    val usesNativeDelivery: Boolean get() = false

    suspend fun health(): Boolean

    suspend fun tokenLogin(token: String, deviceId: String): AuthTokens
    /**
     * The default body throws ApiException with code -1, so an implementation without email login
     * fails when called rather than at compile time.
     */
    suspend fun requestEmailCode(email: String) { throw ApiException("Вход недоступен") }
    suspend fun confirmEmailCode(email: String, code: String, deviceId: String): AuthTokens {
        throw ApiException("Вход недоступен")
    }

    /**
     * The deviceType default is read from ClientMeta when each call is made, while platform and
     * language are fixed strings.
     */
    suspend fun createDeviceLoginSession(
        deviceId: String,
        displayName: String,
        platform: String = "android",
        deviceType: String = ClientMeta.deviceType,
        language: String = "ru",
    ): DeviceLoginCreateResult

    suspend fun pollDeviceLoginSession(sessionId: String, pollSecret: String): DeviceLoginPollResult

    /**
     * Unlike device login, every default here is a fixed TV-specific string.
     */
    suspend fun createTvPairingSession(
        deviceId: String,
        displayName: String,
        platform: String = "android_tv",
        deviceType: String = "tv",
        appName: String = "ProON VPN TV",
    ): TvPairingCreateResult
    /**
     * Claiming takes only the session id; polling also needs the poll secret.
     */
    suspend fun claimTvPairingSession(sessionId: String): TvPairingClaimResult
    suspend fun pollTvPairingSession(sessionId: String, pollSecret: String): TvPairingPollResult

    suspend fun refresh(refreshToken: String): AuthTokens
    /**
     * Only deviceId is required; every other attribute defaults to null.
     */
    suspend fun registerDevice(
        deviceId: String,
        deviceName: String? = null,
        displayName: String? = null,
        vendor: String? = null,
        model: String? = null,
        osName: String? = null,
        osVersion: String? = null,
        deviceType: String? = null,
        platform: String? = null,
        clientVersion: String? = null,
    ): DeviceRegisterResult
    suspend fun me(): UserProfile
    suspend fun listDevices(token: String? = null): List<SubscriptionDevice>
    /**
     * Because the optional token comes first and registrySlotId has no default, callers that omit
     * token must pass registrySlotId by name.
     */
    suspend fun revokeDevice(token: String? = null, registrySlotId: String)
    /** По умолчанию делегируется NativeDevicesClient. */
    suspend fun nativeDevices(feedUrl: String, hwid: String): NativeDeviceList = NativeDevicesClient.list(feedUrl, hwid)
    suspend fun unbindNativeDevice(feedUrl: String, ref: String, hwid: String): NativeDeviceList =
        NativeDevicesClient.unbind(feedUrl, ref, hwid)

    suspend fun appConfig(): AppConfig
    suspend fun paymentPlans(): List<PaymentPlan>
    suspend fun paymentPolicy(): PaymentPolicy
    /**
     * autoRenew defaults to true, so a checkout requests auto-renewal unless the caller passes
     * false.
     */
    suspend fun checkout(planId: String, method: PayMethod, clientId: String, deviceId: String, autoRenew: Boolean = true): CheckoutResult
    suspend fun paymentStatus(paymentId: String): PaymentStatusResult
    /**
     * Auto-renew calls are keyed by clientId, not by a payment id.
     */
    suspend fun cancelAutoRenew(clientId: String): AutoRenewCancelResult
    suspend fun autoRenewStatus(clientId: String): AutoRenewStatusResult

    suspend fun banners(placement: String?): List<PromoBanner>

    suspend fun vpnStatus(): VPNStatus
    suspend fun vpnLocations(): List<VPNLocation>
    suspend fun vpnConfig(): VPNConfig
    /**
     * stealth defaults to "auto", and region takes the detected region code at the moment of each
     * call.
     */
    suspend fun vpnSessionConfig(locationId: String, mode: String, stealth: String = "auto", region: String = RegionRiskDetector.detectedRegionCode): VPNSessionConfig
    suspend fun externalProfiles(): List<ExternalProfile>
    /**
     * The default fails with code 503, unlike the login defaults, which keep code -1.
     */
    suspend fun externalCatalog(): ExternalCatalog = throw ApiException("Каталог недоступен", 503)

    suspend fun supportMessages(clientId: String): List<SupportMessage>
    suspend fun sendSupportMessage(clientId: String, text: String): SupportSendResult
}
