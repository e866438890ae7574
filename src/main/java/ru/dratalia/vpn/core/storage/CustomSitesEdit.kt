/*
 * Replaces the stored custom site set wholesale with the given set, so an empty set leaves an
 * empty entry, not none.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import ru.dratalia.vpn.core.storage.IdentityStorage.Keys

internal class CustomSitesEdit(private val sites: Set<String>) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Keys.CUSTOM_SITES] = sites
    }
}
