/*
 * Writes or clears the stored account purchase JSON inside a preferences transaction; each
 * instance is itself a suspend block over MutablePreferences.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import ru.dratalia.vpn.core.storage.IdentityStorage.Keys

internal class AccountPurchaseEdit(private val json: String?) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A null value removes the key rather than storing anything.
        if (json == null) {
            preferences.remove(Keys.ACCOUNT_PURCHASE)
        } else {
            preferences[Keys.ACCOUNT_PURCHASE] = json
        }
    }
}
