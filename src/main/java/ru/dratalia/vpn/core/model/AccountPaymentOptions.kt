/*
 * Holds the account's payment settings as decoded from JSON, and derives a cleaned list of
 * billable periods in months.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits a key still decodes.
 */
@Serializable
data class AccountPaymentOptions(
    val ready: Boolean = false,
    @SerialName("auto_renew_enabled")
    val autoRenewEnabled: Boolean = false,
    @SerialName("recurring_method")
    val recurringMethod: String? = null,
    @SerialName("recurring_methods")
    val recurringMethods: List<String>? = null,
    @SerialName("period_months")
    val periodMonths: List<Int>? = null,
) {
    /**
     * Returns the months in periodMonths that AccountCheckoutPolicy.PERIODS allows, without
     * duplicates and in ascending order. A null list or an empty filtered result falls back to one
     * month.
     */
    val periods: List<Int>
        get() = (periodMonths ?: listOf(1))
            .filter { it in AccountCheckoutPolicy.PERIODS }
            .distinct()
            .sorted()
            .ifEmpty { listOf(1) }
}
