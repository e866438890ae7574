/*
 * Sets the appearance preference to the given string, overwriting any earlier value, when run as a
 * suspend preferences edit block.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import ru.dratalia.vpn.core.storage.IdentityStorage.Keys

internal class AppearanceEdit(private val value: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Keys.APPEARANCE] = value
    }
}
