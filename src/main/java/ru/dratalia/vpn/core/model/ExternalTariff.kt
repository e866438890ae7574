/*
 * Models a tariff decoded from snake_case JSON, with defaults for absent fields, plus title and
 * price lookups.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExternalTariff(
    @SerialName("tariff_id") val tariffId: String,
    val name: Map<String, String> = emptyMap(),
    /** ключ: количество месяцев, значение: цена в рублях */
    @SerialName("prices_rub") val pricesRub: Map<String, Int> = emptyMap(),
    @SerialName("included_devices") val includedDevices: Int = 1,
    @SerialName("base_traffic_gb") val baseTrafficGb: Int = 0,
    @SerialName("traffic_unlimited") val trafficUnlimited: Boolean = false,
) {
    /**
     * A missing language falls back to the "ru" name, then to the tariff ID.
     */
    fun title(languageCode: String): String = name[languageCode] ?: name["ru"] ?: tariffId
    /**
     * Months become a string key, e.g. 3 looks up "3"; null if that length has no price.
     */
    fun price(months: Int): Int? = pricesRub[months.toString()]
}
