/*
 * Holds an immutable snapshot of the account checkout screen, with three derived flags that read
 * nested purchase objects and treat a missing object as false.
 */
package ru.dratalia.vpn.core.state

import ru.dratalia.vpn.core.model.AccountPaymentOptions
import ru.dratalia.vpn.core.model.AccountPurchaseQuote
import ru.dratalia.vpn.core.model.AccountPurchaseResult
import ru.dratalia.vpn.core.model.PendingAccountPurchase

/** Presentation state for the account checkout. */
data class AccountCheckoutUi(
    val loaded: Boolean = false,
    val available: Boolean = false,
    val options: AccountPaymentOptions? = null,
    val pending: PendingAccountPurchase? = null,
    val quote: AccountPurchaseQuote? = null,
    val result: AccountPurchaseResult? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val reauthRequired: Boolean = false,
    val elsewhereUntil: String? = null,
    val replacementConsentRequired: Boolean = false,
    val waitingForBank: Boolean = false,
    val openUrl: String? = null,
) {
    /**
     * Is false while pending is null, because the safe call yields null and only true compares
     * equal to true.
     */
    val started: Boolean get() = pending?.started == true
    /**
     * Reads result.paid, and a null result gives false.
     */
    val paid: Boolean get() = result?.paid == true
    /**
     * Like paid, this is false when result is null, so both flags are false together until a
     * result is set.
     */
    val terminalUnpaid: Boolean get() = result?.terminalUnpaid == true
}
