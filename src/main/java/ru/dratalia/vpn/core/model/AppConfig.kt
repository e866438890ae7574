/*
 * Holds the app's name, slogans, support contacts, links, limits and feature list as serializable
 * data; every field has a default, so an empty object or a missing key takes the built-in value.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case keys such as traffic_limit_gb onto these properties; slogan and
 * features keep their own names.
 */
@Serializable
data class AppConfig(
    @SerialName("app_name") val appName: String = "Sample Tunnel",
    val slogan: String = "Интернет работает\nБез лишних действий",
    @SerialName("onboarding_slogan") val onboardingSlogan: String = "Без лишних действий",
    @SerialName("telegram_bot") val telegramBot: String = "sample_assistant",
    @SerialName("support_username") val supportUsername: String = "helpdesk_team",
    @SerialName("website_url") val websiteUrl: String = "https://vendor.example",
    @SerialName("privacy_policy_url") val privacyPolicyUrl: String = "https://vendor.example/privacy-policy",
    @SerialName("terms_url") val termsUrl: String = "https://vendor.example/terms-of-use",
    @SerialName("traffic_limit_gb") val trafficLimitGb: Int = 0,
    @SerialName("guarantee_days") val guaranteeDays: Int = 0,
    val features: List<String> = emptyList(),
)
