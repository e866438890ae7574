/*
 * Stores the home banner dismissed flag; false is written as a value, so the key stays present
 * rather than being removed.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import ru.dratalia.vpn.core.storage.IdentityStorage.Keys

internal class HomeBannerDismissedEdit(private val dismissed: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Keys.HOME_BANNER_DISMISSED] = dismissed
    }
}
