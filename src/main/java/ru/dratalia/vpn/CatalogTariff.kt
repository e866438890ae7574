/*
 * Plain data holder for one catalog tariff and its price map.
 */
package ru.dratalia.vpn

internal data class CatalogTariff(
    val id: String,
    val name: String,
    val devices: Int,
    val traffic: String,
    val prices: Map<Int, Int>,
)
