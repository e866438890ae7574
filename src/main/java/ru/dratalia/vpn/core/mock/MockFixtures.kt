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
     * subscriptionToken is the last path segment of connectUrl and equals vpnConfig.subscriptionToken.
     */
    val user = UserProfile(
        userId = "user-demo",
        telegramId = "123456789",
        plan = "smart",
        subscriptionExpiresAt = "2027-08-09T00:00:00",
        hasActiveSubscription = true,
        deviceSlotsLimit = 5,
        subscriptionToken = "demo-token-abc",
        connectUrl = "https://vpn-service.example/connect/demo-token-abc"
    )

    /**
     * Every nullable field is null and every count is zero, so this fixture drives the empty and
     * unpaid states. Its telegramId uses an "email:" prefix instead of a number.
     */
    val newUser = UserProfile(
        userId = "user-new",
        telegramId = "email:new.user@example.test",
        plan = "free",
        subscriptionExpiresAt = null,
        hasActiveSubscription = false,
        deviceSlotsLimit = 0,
        subscriptionToken = null,
        connectUrl = null
    )

    /**
     * slogan is the same text as DesignTokens.SLOGAN. appName differs from
     * DesignTokens.PRODUCT_NAME.
     */
    val appConfig = AppConfig(
        appName = "ProON VPN",
        slogan = "Интернет работает\nБез лишних действий",
        features = listOf(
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
        plan = "full",
        subscriptionUrl = "https://sub.vpn-service.example/AbCdEfGh12345678",
        singboxUrl = "https://sub.vpn-service.example/AbCdEfGh12345678",
        connectUrl = "https://sub.vpn-service.example/AbCdEfGh12345678",
    )

    /**
     * Only the first entry is this device, so only it takes the "this device" unbind path.
     */
    val nativeDevices = NativeDeviceList(
        connected = 3,
        limit = 3,
        full = true,
        canUnbind = true,
        devices = listOf(
            NativeDevice(ref = "0123456789abcdef01234567", current = true),
            NativeDevice(ref = "89abcdef0123456789abcdef", current = false),
            NativeDevice(ref = "fedcba9876543210fedcba98", current = false),
        ),
    )

    /**
     * The 165 ₽ in ctaLabel matches the 12-month plan's pricePerMonth and the "egoist" one-month
     * price.
     */
    val banners = listOf(
        PromoBanner(
            id = "b1",
            title = "Попробуйте VulPiNe",
            body = "Smart-режим, 5 устройств, трафик безлимитный.",
            ctaLabel = "Купить от 165 ₽/мес",
            ctaUrl = "https://vpn-service.example",
            placement = "home"
        )
    )

    val vpnConfig = VPNConfig(
        plan = "smart",
        subscriptionToken = "demo-token-abc"
    )

    /**
     * These timestamps carry no zone suffix, unlike the "Z" times in nativeDevices.
     */
    val vpnStatus = VPNStatus(
        active = true,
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
     * pricePerMonthRub is priceRub / months rounded down: 575 / 3 = 191.67 gives 191, and 1990 / 12 =
     * 165.83 gives 165. Prices match the "profi" tariff in catalog.
     */
    val plans = listOf(
        PaymentPlan(id = "1m", months = 1, priceRub = 249, pricePerMonthRub = 249, label = "1 месяц"),
        PaymentPlan(id = "3m", months = 3, priceRub = 575, pricePerMonthRub = 191, label = "3 месяца", popular = true),
        PaymentPlan(id = "12m", months = 12, priceRub = 1990, pricePerMonthRub = 165, label = "1 год")
    )

    /**
     * Price keys are periods as strings and must match the periodMonths list ("1", "3", "12"). All
     * but "start" have unlimited traffic.
     */
    val catalog = ExternalCatalog(
        catalogRevision = "2026-09-15.1",
        currency = "RUB",
        periodMonths = listOf(1, 3, 12),
        tariffs = listOf(
            ExternalTariff(tariffId = "start", name = mapOf("ru" to "Старт", "en" to "Start", "kk" to "Старт", "ky" to "Старт"),
                pricesRub = mapOf("1" to 80, "3" to 185, "12" to 640), includedDevices = 1),
            ExternalTariff(tariffId = "egoist", name = mapOf("ru" to "Эгоист", "en" to "Solo", "kk" to "Эгоист", "ky" to "Эгоист"),
                pricesRub = mapOf("1" to 165, "3" to 380, "12" to 1320), includedDevices = 1, trafficUnlimited = true),
            ExternalTariff(tariffId = "profi", name = mapOf("ru" to "Профи", "en" to "Pro", "kk" to "Профи", "ky" to "Профи"),
                pricesRub = mapOf("1" to 249, "3" to 575, "12" to 1990), includedDevices = 5, trafficUnlimited = true),
            ExternalTariff(tariffId = "maximum", name = mapOf("ru" to "Максимум", "en" to "Maximum", "kk" to "Максимум", "ky" to "Максимум"),
                pricesRub = mapOf("1" to 400, "3" to 920, "12" to 3200), includedDevices = 10, trafficUnlimited = true)
        )
    )

    /**
     * Every entry shares one role and group. ru-msk has the lowest ping (18 ms).
     */
    val locations = listOf(
        VPNLocation(id = "nl-1", country = "nl", role = "foreign_exit", group = "vpn_full_pool",                          healthStatus = "ok", isActive = true, pingMs = 42),
        VPNLocation(id = "de-1", country = "de", role = "foreign_exit", group = "vpn_full_pool",                          healthStatus = "ok", isActive = true, pingMs = 48),
        VPNLocation(id = "us-1", country = "us", role = "foreign_exit", group = "vpn_full_pool",                          healthStatus = "ok", isActive = true, pingMs = 120),
        VPNLocation(id = "gb-1", country = "gb", role = "foreign_exit", group = "vpn_full_pool",                          healthStatus = "ok", isActive = true, pingMs = 55),
        VPNLocation(id = "ru-exit-msk", country = "ru", role = "foreign_exit", group = "vpn_full_pool",                   healthStatus = "ok", isActive = true, pingMs = 24),
        VPNLocation(id = "ru-msk", country = "ru",    role = "foreign_exit", group = "vpn_full_pool", healthStatus = "ok", isActive = true, pingMs = 18)
    )

    /**
     * Two slots are filled, against the 5 deviceSlotsLimit of user.
     */
    val devices = listOf(
        SubscriptionDevice(registrySlotId = "slot-1", deviceId = "device-abc", displayName = "iPhone"),
        SubscriptionDevice(registrySlotId = "slot-2", deviceId = "device-def", displayName = "MacBook")
    )
}
