/*
 * Serializable response carrying a single payment link URL string.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentLinkResponse(val url: String)
