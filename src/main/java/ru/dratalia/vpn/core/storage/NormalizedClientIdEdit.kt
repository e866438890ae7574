/*
 * Writes the given string to the same key ClientIdEdit writes, so whichever runs last decides the
 * id; nothing is normalized here.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import ru.dratalia.vpn.core.storage.IdentityStorage.Keys

internal class NormalizedClientIdEdit(private val normalized: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Keys.CLIENT_ID] = normalized
    }
}
