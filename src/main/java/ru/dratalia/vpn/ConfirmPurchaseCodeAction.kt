/*
 * Submits the entered purchase code through the view model, raising codeBusy and clearing
 * codeError first. On success it empties the code, resets codeSent and may start checkout; on
 * failure it shows the view model's last error or a fallback.
 */
package ru.dratalia.vpn

import androidx.compose.runtime.MutableState
import ru.dratalia.vpn.core.state.AccountCheckoutUi

internal class ConfirmPurchaseCodeAction(
  private val viewModel: VpnViewModel,
  private val codeBusy: MutableState<Boolean>,
  private val codeError: MutableState<String?>,
  private val code: MutableState<String>,
  private val codeSent: MutableState<Boolean>,
) {
  suspend fun run() {
    codeBusy.value = true
    codeError.value = null
    val ok = viewModel.confirmPurchaseCode(code.value)
    if (ok) {
      code.value = ""
      codeSent.value = false
      val checkout: AccountCheckoutUi = viewModel.accountCheckout.value
      // Checkout starts only when a quote exists, it has not started, there is no elsewhereUntil
      // hold and no reauth is required.
      if (checkout.quote != null &&
        !checkout.started &&
        checkout.elsewhereUntil == null &&
        !checkout.reauthRequired
      ) {
        viewModel.accountStart()
      }
    } else {
      codeError.value = (viewModel.lastError.value ?: "Код не подошёл")
    }
    codeBusy.value = false
  }
}
