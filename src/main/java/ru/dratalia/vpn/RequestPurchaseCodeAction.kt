/*
 * Asks the view model to send a purchase code, holding codeBusy while the request runs and
 * clearing any earlier error first.
 */
package ru.dratalia.vpn

import androidx.compose.runtime.MutableState

internal class RequestPurchaseCodeAction(
  private val viewModel: VpnViewModel,
  private val codeBusy: MutableState<Boolean>,
  private val codeError: MutableState<String?>,
  private val codeSent: MutableState<Boolean>,
) {
  suspend fun run() {
    codeBusy.value = true
    codeError.value = null
    val ok = viewModel.requestPurchaseCode()
    // On failure codeSent is left as it was, so an earlier sent state stays visible.
    if (ok) codeSent.value = true else codeError.value = (viewModel.lastError.value ?: "Не удалось отправить код")
    codeBusy.value = false
  }
}
