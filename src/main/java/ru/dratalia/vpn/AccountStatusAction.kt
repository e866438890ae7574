/*
 * Exposes the view model's accountStatus as a suspending action.
 */
package ru.dratalia.vpn

internal class AccountStatusAction(
  private val viewModel: VpnViewModel,
) {
  suspend fun run() {
    viewModel.accountStatus()
  }
}
