/*
 * Edit block that writes the encrypted value under encryptedKey and deletes legacyKey in the same
 * edit, so both changes are applied together.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun readEncryptedTokenEdit(
    encryptedKey: Preferences.Key<String>,
    encrypted: String,
    legacyKey: Preferences.Key<String>,
): suspend MutablePreferences.() -> Unit = {
    this[encryptedKey] = encrypted
    remove(legacyKey)
}
