package ru.dratalia.vpn

private suspend fun claimTvPairing(viewModel: VpnViewModel, payload: String) {
    // Passes the pairing payload string to the view model unchanged.
    viewModel.claimTvPairingSession(payload)
}
