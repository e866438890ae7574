/*
 * Suspend edit action that stores the given routing mode string, overwriting any previous value
 * under its key.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class SetRoutingMode(
    private val mode: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[IdentityStorage.Keys.ROUTING_MODE] = mode
    }
}
