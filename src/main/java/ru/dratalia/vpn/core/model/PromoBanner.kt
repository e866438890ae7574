/*
 * Describes one promotional banner decoded by kotlinx.serialization, where the optional cta_label,
 * cta_url and placement keys default to null.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PromoBanner(
    val id: String,
    val title: String,
    val body: String,
    @SerialName("cta_label") val ctaLabel: String? = null,
    @SerialName("cta_url") val ctaUrl: String? = null,
    val placement: String? = null,
)
