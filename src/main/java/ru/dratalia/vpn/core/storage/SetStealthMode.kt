/*
 * Suspend edit action that stores the given stealth mode string, replacing any earlier value under
 * its key.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class SetStealthMode(
    private val mode: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[IdentityStorage.Keys.STEALTH_MODE] = mode
    }
}
