package ru.dratalia.vpn

import ru.dratalia.vpn.core.model.SubscriptionDevice

private suspend fun revokeSubscriptionDevice(
    onRevoke: suspend (String) -> Unit,
    device: SubscriptionDevice,
) {
    // The revoke callback receives only the device's registry slot id.
    onRevoke(device.registrySlotId)
}
