package ru.dratalia.vpn.core.mock

import ru.dratalia.vpn.core.model.AppConfig
import ru.dratalia.vpn.core.model.AuthTokens
import ru.dratalia.vpn.core.model.ExternalCatalog
import ru.dratalia.vpn.core.model.ExternalProfile
import ru.dratalia.vpn.core.model.ExternalTariff
import ru.dratalia.vpn.core.model.NativeDevice
import ru.dratalia.vpn.core.model.NativeDeviceList
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.PromoBanner
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConfig
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.model.VPNStatus

/**
 * Static mock fixtures.
 */
object MockFixtures {
    val tokens = AuthTokens(
        accessToken = "mock-access",
        refreshToken = "mock-refresh"
    )

    /**
     * inviteCode is the last path segment of referralLink and equals vpnConfig.inviteToken.
     */
    val user = UserProfile(
        accountKey = "user-demo",
        accountId = "123456789",
        effectiveTariff = "smart",
        paidUntil = "2027-08-09T00:00:00",
        isPaid = true,
        maxDevices = 5,
        freeTrialDaysLeft = 2,
        inviteCode = "demo-token-abc",
        referralLink = "https://vpn-service.example/connect/demo-token-abc"
    )

    /**
     * Every nullable field is null and every count is zero, so this fixture drives the empty and
     * unpaid states. Its accountId uses an "email:" prefix instead of a number.
     */
    val newUser = UserProfile(
        accountKey = "user-new",
        accountId = "email:new.user@example.test",
        effectiveTariff = "free",
        paidUntil = null,
        isPaid = false,
        maxDevices = 0,
        freeTrialDaysLeft = 0,
        inviteCode = null,
        referralLink = null
    )

    /**
     * welcomeSubtitle is the same text as DesignTokens.SLOGAN. productName differs from
     * DesignTokens.PRODUCT_NAME.
     */
    val appConfig = AppConfig(
        productName = "ProON VPN",
        welcomeSubtitle = "Интернет работает\nБез лишних действий",
        tariffFeatures = listOf(
            "Smart-режим: VPN только где нужно",
            "До 5 устройств: iOS · Android · Windows · macOS · TV",
            "Трафик безлимитный — лимит только по устройствам",
            "Поддержка 24/7 в Telegram"
        )
    )

    /**
     * All three subscription URLs are the same string.
     */
    val nativeVpnConfig = VPNConfig(
        mode = "full",
        subscriptionUrl = "https://sub.vpn-service.example/AbCdEfGh12345678",
        subscriptionUrlHappRu = "https://sub.vpn-service.example/AbCdEfGh12345678",
        subscriptionUrlHapp = "https://sub.vpn-service.example/AbCdEfGh12345678",
    )

    /**
     * Only the entry with isCurrent = true has canRevoke = true. The Windows entry has a null
     * model to cover a missing model name.
     */
    val nativeDevices = NativeDeviceList(
        maxDevices = 3,
        remainingDeviceSlots = 3,
        canRegisterThisDevice = true,
        devices = listOf(
            NativeDevice(
                deviceId = "0123456789abcdef01234567",
                platform = "Android",
                category = "phone",
                osVersion = "Android 15",
                model = "Pixel 9",
                clientApp = "VulPiNe",
                clientAppVersion = "1.2.0",
                firstSeenAt = "2026-10-20T10:00:00Z",
                lastSeenAt = "2026-11-04T07:40:00Z",
                isCurrent = true,
                canRevoke = true,
            ),
            NativeDevice(
                deviceId = "89abcdef0123456789abcdef",
                platform = "Windows",
                category = "desktop",
                osVersion = "Windows 11",
                model = null,
                clientApp = "Happ",
                clientAppVersion = "2.9.1",
                firstSeenAt = "2026-10-01T10:00:00Z",
                lastSeenAt = "2026-10-27T18:12:00Z",
                isCurrent = false,
                canRevoke = false,
            ),
            NativeDevice(
                deviceId = "fedcba9876543210fedcba98",
                platform = "iPhone",
                category = "phone",
                osVersion = "iOS 18.1",
                model = "iPhone 16",
                clientApp = "VulPiNe",
                clientAppVersion = "1.2.0",
                firstSeenAt = "2026-09-12T10:00:00Z",
                lastSeenAt = "2026-10-02T09:30:00Z",
                isCurrent = false,
                canRevoke = false,
            ),
        ),
    )

    /**
     * The 165 ₽ in ctaText matches the 12-month plan's pricePerMonth and the "egoist" one-month
     * price.
     */
    val banners = listOf(
        PromoBanner(
            id = "b1",
            title = "Попробуйте VulPiNe",
            subtitle = "Smart-режим, 5 устройств, трафик безлимитный.",
            ctaText = "Купить от 165 ₽/мес",
            url = "https://vpn-service.example",
            placement = "home"
        )
    )

    val vpnConfig = VPNConfig(
        mode = "smart",
        inviteToken = "demo-token-abc"
    )

    /**
     * These timestamps carry no zone suffix, unlike the "Z" times in nativeDevices.
     */
    val vpnStatus = VPNStatus(
        inHouse = true,
        mode = "smart",
        expiresAt = "2026-08-09T00:00:00"
    )

    /**
     * isActive is false, so no external profile starts active.
     */
    val externalProfiles = listOf(
        ExternalProfile(
            id = "ext-1",
            label = "Мой VLESS",
            protocol = "vless",
            uri = "vless://demo",
            isActive = false
        )
    )

    /**
     * pricePerMonth is price / months rounded down: 575 / 3 = 191.67 gives 191, and 1990 / 12 =
     * 165.83 gives 165. Prices match the "profi" tariff in catalog.
     */
    val plans = listOf(
        PaymentPlan(id = "1m", months = 1, price = 249, pricePerMonth = 249, badge = "1 месяц"),
        PaymentPlan(id = "3m", months = 3, price = 575, pricePerMonth = 191, badge = "3 месяца", isPopular = true),
        PaymentPlan(id = "12m", months = 12, price = 1990, pricePerMonth = 165, badge = "1 год")
    )

    /**
     * Price keys are durations as strings and must match the durations list ("1", "3", "12"). Only
     * "start" has trialHours; the rest set unlimited.
     */
    val catalog = ExternalCatalog(
        catalogVersion = "2026-09-15.1",
        currency = "RUB",
        durations = listOf(1, 3, 12),
        tariffs = listOf(
            ExternalTariff(id = "start", names = mapOf("ru" to "Старт", "en" to "Start", "kk" to "Старт", "ky" to "Старт"),
                prices = mapOf("1" to 80, "3" to 185, "12" to 640), devices = 1, trialHours = 300),
            ExternalTariff(id = "egoist", names = mapOf("ru" to "Эгоист", "en" to "Solo", "kk" to "Эгоист", "ky" to "Эгоист"),
                prices = mapOf("1" to 165, "3" to 380, "12" to 1320), devices = 1, unlimited = true),
            ExternalTariff(id = "profi", names = mapOf("ru" to "Профи", "en" to "Pro", "kk" to "Профи", "ky" to "Профи"),
                prices = mapOf("1" to 249, "3" to 575, "12" to 1990), devices = 5, unlimited = true),
            ExternalTariff(id = "maximum", names = mapOf("ru" to "Максимум", "en" to "Maximum", "kk" to "Максимум", "ky" to "Максимум"),
                prices = mapOf("1" to 400, "3" to 920, "12" to 3200), devices = 10, unlimited = true)
        )
    )

    /**
     * Every entry shares one category and pool. Only ru-exit-msk is smartPreferred, although
     * ru-msk has the lowest latency (18 ms).
     */
    val locations = listOf(
        VPNLocation(id = "nl-1", country = "nl", category = "foreign_exit", poolId = "vpn_full_pool",                          healthState = "ok", selectable = true, latencyMs = 42),
        VPNLocation(id = "de-1", country = "de", category = "foreign_exit", poolId = "vpn_full_pool",                          healthState = "ok", selectable = true, latencyMs = 48),
        VPNLocation(id = "us-1", country = "us", category = "foreign_exit", poolId = "vpn_full_pool",                          healthState = "ok", selectable = true, latencyMs = 120),
        VPNLocation(id = "gb-1", country = "gb", category = "foreign_exit", poolId = "vpn_full_pool",                          healthState = "ok", selectable = true, latencyMs = 55),
        VPNLocation(id = "ru-exit-msk", country = "ru", category = "foreign_exit", poolId = "vpn_full_pool",                   healthState = "ok", selectable = true, latencyMs = 24, smartPreferred = true),
        VPNLocation(id = "ru-msk", country = "ru",    category = "foreign_exit", poolId = "vpn_full_pool", healthState = "ok", selectable = true, latencyMs = 18)
    )

    /**
     * Two slots are filled, against the 5 maxDevices of user.
     */
    val devices = listOf(
        SubscriptionDevice(id = "slot-1", deviceId = "device-abc", displayName = "iPhone"),
        SubscriptionDevice(id = "slot-2", deviceId = "device-def", displayName = "MacBook")
    )
}
