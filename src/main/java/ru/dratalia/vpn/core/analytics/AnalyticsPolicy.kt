/*
 * Converts analytics events into validated payloads and returns null for any event that fails a
 * check. Each event gets a fixed name and an ordered parameter map, and both are then checked
 * against allow-lists. Purchases are checked field by field, and their order reference is replaced
 * by a shortened SHA-256 hex digest.
 */
package ru.dratalia.vpn.core.analytics

import java.security.MessageDigest

object AnalyticsPolicy {
    val allowedNames = setOf("sign_up", "login", "tutorial_complete", "trial_start", "purchase")
    val allowedParameters = setOf("method", "value", "currency",
        "tariff", "period_months", "transaction_id")
    /**
     * A valid code is 1 to 40 lowercase letters, digits, underscores or hyphens.
     */
    private val codePattern = Regex("^[a-z0-9_-]{1,40}$")
    private val currencyPattern = Regex("^[A-Z]{3}$")
    private val appInstanceIdPattern = Regex("^[0-9a-f]{32}$")

    fun payload(event: AnalyticsEvent): AnalyticsPayload? {
        val params = LinkedHashMap<String, Any>()
        val name = when (event) {
            is AnalyticsEvent.SignUp -> "sign_up".also { params["method"] = event.method.raw }
            is AnalyticsEvent.Login -> "login".also { params["method"] = event.method.raw }
            AnalyticsEvent.TutorialComplete -> "tutorial_complete"
            AnalyticsEvent.TrialStart -> "trial_start"
            is AnalyticsEvent.Purchase -> {
                // A purchase is rejected if the amount is not positive, the currency is not three
                // capital letters, the tariff is not a code, the period is outside 1 to 36, or the
                // order reference is empty.
                if (event.valueMinor <= 0 || !currencyPattern.matches(event.currency) ||
                    !isCode(event.tariff) || event.periodMonths !in 1..36 ||
                    event.orderRef.isEmpty()
                ) {
                    return null
                }
                // Minor units become a decimal amount, so 12990 yields 129.9.
                params["value"] = event.valueMinor / 100.0
                params["currency"] = event.currency
                params["tariff"] = event.tariff
                params["period_months"] = event.periodMonths
                params["transaction_id"] = transactionId(event.orderRef)
                "purchase"
            }
        }
        // A last check keeps every name and key inside the allow-lists.
        if (name !in allowedNames || !allowedParameters.containsAll(params.keys)) return null
        return AnalyticsPayload(name, params)
    }

    fun isCode(value: String): Boolean = codePattern.matches(value)

    fun isAppInstanceId(value: String): Boolean = appInstanceIdPattern.matches(value)

    fun transactionId(orderRef: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(orderRef.toByteArray())
        // Keeps the first 12 digest bytes as lowercase hex, which gives a 24-character id.
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }
}
