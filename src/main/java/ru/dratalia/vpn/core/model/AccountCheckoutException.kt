/*
 * Carries a checkout failure's server code and numeric status, with optional details, and derives
 * flags that classify the failure from status and code together.
 */
package ru.dratalia.vpn.core.model

class AccountCheckoutException(
    val code: String,
    val status: Int,
    val elsewhereSource: String? = null,
    val elsewhereValidUntil: String? = null,
) : Exception(code) {
    val reauthenticationRequired: Boolean
        get() = status == 403 && code == AccountCheckoutPolicy.REAUTH_CODE

    val elsewhere: Boolean
        get() = status == 409 && code == AccountCheckoutPolicy.ELSEWHERE_CODE

    /**
     * Any 401 counts as needing sign-in, and so does a 403 unless it carries the reauthentication
     * code.
     */
    val authRequired: Boolean
        get() = status == 401 || (status == 403 && !reauthenticationRequired)

    val replacementConsent: Boolean
        get() = status == 409 &&
            code == AccountCheckoutPolicy.REPLACEMENT_CONSENT_CODE
}
