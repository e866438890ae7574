/*
 * Exposes the view model's accountRecover as a suspending action.
 */
package ru.dratalia.vpn

internal class AccountRecoverAction(
  private val viewModel: VpnViewModel,
) {
  suspend fun run() {
    viewModel.accountRecover()
  }
}
