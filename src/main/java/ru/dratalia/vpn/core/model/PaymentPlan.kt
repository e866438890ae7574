/*
 * Describes a purchasable plan that kotlinx.serialization reads from JSON with snake_case price
 * keys.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent popular key decodes as false.
 */
@Serializable
data class PaymentPlan(
    val id: String,
    val months: Int,
    @SerialName("price_rub") val priceRub: Int,
    @SerialName("price_per_month_rub") val pricePerMonthRub: Int,
    val label: String,
    val popular: Boolean = false,
)
