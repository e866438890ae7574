package ru.dratalia.vpn

import androidx.compose.runtime.MutableState

private suspend fun refreshDevicesWithLoading(
    viewModel: VpnViewModel,
    loading: MutableState<Boolean>,
) {
    // Raised before the suspending refresh so progress shows while it runs.
    loading.value = true
    viewModel.refreshNativeDevices()
    loading.value = false
}
