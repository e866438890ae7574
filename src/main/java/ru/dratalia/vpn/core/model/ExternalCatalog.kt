/*
 * Describes a tariff catalog read with kotlinx.serialization; every field has a default, so
 * missing keys still decode.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys "catalog_revision" and "period_months" map onto the camelCase properties below.
 */
@Serializable
data class ExternalCatalog(
    @SerialName("catalog_revision") val catalogRevision: String? = null,
    val currency: String = "RUB",
    @SerialName("period_months") val periodMonths: List<Int> = emptyList(),
    val tariffs: List<ExternalTariff> = emptyList(),
)
