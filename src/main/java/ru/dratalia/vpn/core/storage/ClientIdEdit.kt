/*
 * Stores the given client id under the client id key, replacing any previous value, when invoked
 * on mutable preferences.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import ru.dratalia.vpn.core.storage.IdentityStorage.Keys

internal class ClientIdEdit(private val id: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Keys.CLIENT_ID] = id
    }
}
