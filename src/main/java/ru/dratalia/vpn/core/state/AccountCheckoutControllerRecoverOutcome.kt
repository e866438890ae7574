package ru.dratalia.vpn.core.state

import kotlinx.coroutines.flow.update

import kotlin.jvm.internal.Ref

import ru.dratalia.vpn.core.model.AccountCheckoutException
import ru.dratalia.vpn.core.model.AccountCheckoutPolicy
import ru.dratalia.vpn.core.model.PendingAccountPurchase

/**
 * Recovers an order by its request id and publishes the outcome. If the intent can no longer be
 * recovered, the record is persisted as not started before the error is rethrown.
 */
internal suspend fun AccountCheckoutController.applyRecoverOutcome(
    record: PendingAccountPurchase,
    url: Ref.ObjectRef<String?>,
) {
    val result = try {
        api().accountOrder("recover", record.selection.requestId)
    } catch (reason: AccountCheckoutException) {
        // Only an unrecoverable intent resets the record; any other error propagates with stored
        // and shown state untouched.
        if (reason.code != "commercial_intent_not_recoverable") throw reason
        val purchase = record.copy(purchaseStarted = false)
        // Stored before the UI update, so the not-started record survives even though the error is
        // rethrown.
        persist(purchase)
        _ui.update { it.copy(pending = purchase, quote = null, issued = null) }
        throw reason
    }
    _ui.update { it.copy(issued = result) }
    settle(result)
    // Paid or terminally unpaid results need no checkout link; only an open order must yield a
    // destination.
    if (!result.paid && !result.terminalUnpaid) {
        url.element = AccountCheckoutPolicy.destination(result, record.selection)
            ?: throw AccountCheckoutException(code = "checkout_link_not_ready", status = 503)
        _ui.update { it.copy(openUrl = url.element) }
    }
}
