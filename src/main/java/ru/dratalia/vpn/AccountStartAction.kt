/*
 * Exposes the view model's accountStart, called with true, as a suspending action.
 */
package ru.dratalia.vpn

internal class AccountStartAction(
  private val viewModel: VpnViewModel,
) {
  suspend fun run() {
    viewModel.accountStart(true)
  }
}
