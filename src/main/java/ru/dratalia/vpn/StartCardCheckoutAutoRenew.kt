/*
 * Runs the same card checkout flow as the one-off version. The difference is that the renewal flag
 * comes from the user's autoRenew toggle, so startCheckout receives the user's choice.
 */
package ru.dratalia.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.dratalia.vpn.core.model.PayMethod
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.ui.openUrl

private suspend fun startCardCheckoutAutoRenew(
    model: VpnViewModel,
    plan: PaymentPlan,
    onDismiss: () -> Unit,
    context: Context,
    autoRenew: MutableState<Boolean>,
    errorText: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // The toggle is read once before the suspending call. Changing it while the request is in
        // flight does not affect this checkout.
        val renew = autoRenew.value
        val start = model.startCheckout(plan.id, PayMethod.CARD, renew)
        // The app's own link schemes are handled in-app instead of in a browser.
        if (start.confirmationUrl.startsWith("proon://") || start.confirmationUrl.startsWith("dratalia://")) {
            model.handlePaymentDeepLink(start.confirmationUrl)
            onDismiss()
            return
        }
        // When the URL cannot be opened, only the error is set. The dialog stays open so the user
        // can pick another payment method.
        if (!openUrl(context, start.confirmationUrl)) {
            errorText.value =
                "Не удалось открыть браузер для оплаты. Установите браузер или попробуйте другой способ оплаты."
            return
        }
        onDismiss()
    } catch (t: Exception) {
        // An exception with no message falls back to the generic payment-error text.
        errorText.value = t.message ?: "Ошибка оплаты"
    } finally {
        // Cleared in finally, so the busy state cannot stick after a deep link, early return or
        // exception.
        busy.value = false
    }
}
