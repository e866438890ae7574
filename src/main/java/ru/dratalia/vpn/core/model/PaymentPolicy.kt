package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payment policy as delivered by the backend; every field falls back to the
 * external-checkout defaults when it is absent.
 */
@Serializable
data class PaymentPolicy(
    val mode: String = "external_checkout",
    @SerialName("apple_iap_only")
    val appleIapOnly: Boolean = false,
    @SerialName("external_provider")
    val externalProvider: String = "lava",
    @SerialName("external_provider_label")
    val externalProviderLabel: String = "Lava",
    @SerialName("supports_auto_renew")
    val supportsAutoRenew: Boolean = true,
    @SerialName("checkout_origin")
    val checkoutOrigin: String = "https://payments.example",
    @SerialName("apple_product_ids")
    val appleProductIds: Map<String, String> = emptyMap(),
)
