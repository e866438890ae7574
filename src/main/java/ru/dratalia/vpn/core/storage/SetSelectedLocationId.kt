/*
 * Suspend edit action that either sets or clears the selected location ID.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSelectedLocationId(
    private val id: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A null id removes the key entirely instead of storing any value for it.
        if (id == null) {
            preferences.remove(IdentityStorage.Keys.SELECTED_LOCATION)
        } else {
            preferences[IdentityStorage.Keys.SELECTED_LOCATION] = id
        }
    }
}
