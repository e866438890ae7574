/*
 * Maps each stored preferences snapshot to a device ID string by wrapping the caller's collector
 * in DeviceIdCollector on every collect call.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceIdFlow(
    private val upstream: Flow<Preferences>,
    private val storage: IdentityStorage,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DeviceIdCollector(collector, storage))
    }
}
