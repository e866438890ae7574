/*
 * Overwrites the enabled site preset ids with the given set; the set is stored as a whole, not
 * merged with earlier ids.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import ru.dratalia.vpn.core.storage.IdentityStorage.Keys

internal class EnabledSitePresetsEdit(private val ids: Set<String>) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Keys.SITE_PRESETS_ENABLED] = ids
    }
}
