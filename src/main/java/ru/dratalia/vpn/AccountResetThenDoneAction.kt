/*
 * Runs the view model's accountReset, then calls onDone once the reset returns.
 */
package ru.dratalia.vpn

internal class AccountResetThenDoneAction(
  private val viewModel: VpnViewModel,
  private val onDone: () -> Unit,
) {
  suspend fun run() {
    viewModel.accountReset()
    onDone()
  }
}
