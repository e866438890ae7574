/*
 * Edit block writing the id exactly as given under the client-id key.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun storeClientIdEdit(id: String): suspend MutablePreferences.() -> Unit = {
    this[IdentityStorage.Keys.CLIENT_ID] = id
}
