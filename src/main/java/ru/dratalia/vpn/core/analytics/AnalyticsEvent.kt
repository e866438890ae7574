/*
 * Defines the closed set of events the analytics policy turns into payloads; only sign-up and
 * login carry a method.
 */
package ru.dratalia.vpn.core.analytics

sealed class AnalyticsEvent {
    enum class Method(val raw: String) { EMAIL("email") }

    data class SignUp(val method: Method) : AnalyticsEvent()
    data class Login(val method: Method) : AnalyticsEvent()
    object TutorialComplete : AnalyticsEvent()
    object TrialStart : AnalyticsEvent()
    /**
     * The amount is in minor currency units, and the policy hashes the order reference before
     * reporting it.
     */
    data class Purchase(
        val valueMinor: Long,
        val currency: String,
        val tariff: String,
        val periodMonths: Int,
        val orderRef: String,
    ) : AnalyticsEvent()
}
