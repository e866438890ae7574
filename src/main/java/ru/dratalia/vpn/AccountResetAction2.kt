/*
 * Exposes the view model's accountReset as a suspending action.
 */
package ru.dratalia.vpn

internal class AccountResetAction2(
  private val viewModel: VpnViewModel,
) {
  suspend fun run() {
    viewModel.accountReset()
  }
}
