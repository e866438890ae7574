package ru.dratalia.vpn

import androidx.compose.runtime.MutableState
import ru.dratalia.vpn.core.model.NativeDevice

private suspend fun unbindNativeDeviceWithRef(
    device: NativeDevice,
    viewModel: VpnViewModel,
    unbindingRef: MutableState<String?>,
) {
    // Records which device ref is unbinding; reset to null once done.
    unbindingRef.value = device.ref
    viewModel.unbindNativeDevice(device)
    unbindingRef.value = null
}
