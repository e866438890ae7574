package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceIdCollector(
    private val collector: FlowCollector<String>,
    private val storage: IdentityStorage,
) : FlowCollector<Preferences> {
    /**
     * One ID per snapshot; a generated fallback is emitted here, not saved by this collector.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to a newly generated ID when none is stored.
        val id = value[IdentityStorage.Keys.DEVICE_ID] ?: storage.generateDeviceId()
        collector.emit(id)
    }
}
