/*
 * Writes to the same client-id key as storeClientIdEdit, so each overwrites the other.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun storeNormalizedClientIdEdit(normalized: String): suspend MutablePreferences.() -> Unit = {
    this[IdentityStorage.Keys.CLIENT_ID] = normalized
}
