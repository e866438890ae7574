package ru.dratalia.vpn

private suspend fun cancelAutoRenewSession(viewModel: VpnViewModel) {
    // Suspends the caller until the view model's cancellation call returns.
    viewModel.cancelAutoRenew()
}
