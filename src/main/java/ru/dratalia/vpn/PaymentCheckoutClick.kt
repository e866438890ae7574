/*
 * Wraps one plan's checkout as a no-argument function, so a click handler can be passed around
 * while it keeps the scope, UI state, view model, plan and context.
 */
package ru.dratalia.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.dratalia.vpn.core.model.PaymentPlan

private class PaymentCheckoutClick(
    private val scope: CoroutineScope,
    private val errorText: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val model: VpnViewModel,
    private val plan: PaymentPlan,
    private val onDismiss: () -> Unit,
    private val context: Context
) : () -> Unit {
    /**
     * Each click forwards the same captured values to invokePlanPaymentCheckout.
     */
    override fun invoke(): Unit = invokePlanPaymentCheckout(
        scope, errorText, busy, model, plan, onDismiss, context,
    )
}
