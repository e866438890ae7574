/*
 * Suspend edit action that writes the given Boolean to the auto-region key, replacing any earlier
 * value.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class SetUsesAutoRegion(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[IdentityStorage.Keys.USES_AUTO_REGION] = enabled
    }
}
