/*
 * Starts an order and publishes the issued result, then writes its checkout link into the caller's
 * url reference and into UI state. A 4xx failure leaves the record pending for retry.
 */
package ru.dratalia.vpn.core.state

import kotlinx.coroutines.flow.update

import kotlin.jvm.internal.Ref

import ru.dratalia.vpn.core.model.AccountCheckoutException
import ru.dratalia.vpn.core.model.AccountCheckoutPolicy
import ru.dratalia.vpn.core.model.PendingAccountPurchase

/** Starts an order; on a 4xx error the record is persisted and kept pending before the error is rethrown. */
internal suspend fun AccountCheckoutController.applyStartOutcome(
    record: PendingAccountPurchase,
    cancelPreviousRenewal: Boolean,
    url: Ref.ObjectRef<String?>,
) {
    val result = try {
        api().accountOrder("start", record.selection.requestId, cancelPreviousRenewal)
    } catch (reason: AccountCheckoutException) {
        // Statuses outside 400..499, for example 503, are rethrown at once without persisting
        // anything.
        if (reason.status !in 400..499) {
            throw reason
        }
        persist(record)
        _ui.update {
            it.copy(
                pending = record,
                replacementConsent = reason.replacementConsent,
            )
        }
        throw reason
    }
    _ui.update { it.copy(issued = result) }
    // A missing link becomes a 503, so openUrl is only set when a destination exists.
    url.element = AccountCheckoutPolicy.destination(result, record.selection)
        ?: throw AccountCheckoutException(code = "checkout_link_not_ready", status = 503)
    _ui.update { it.copy(openUrl = url.element) }
}
