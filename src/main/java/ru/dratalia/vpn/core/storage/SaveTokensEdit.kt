/*
 * Edit block that writes the encrypted access and refresh tokens and clears all three legacy token
 * keys in one edit.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveTokensEdit(
    encryptedAccess: String,
    encryptedRefresh: String,
    encryptedSubscription: String?,
    replaceSubscription: Boolean,
): suspend MutablePreferences.() -> Unit = {
    this[IdentityStorage.Keys.ACCESS_TOKEN_ENCRYPTED] = encryptedAccess
    this[IdentityStorage.Keys.REFRESH_TOKEN_ENCRYPTED] = encryptedRefresh
    if (encryptedSubscription != null) {
        this[IdentityStorage.Keys.SUBSCRIPTION_TOKEN_ENCRYPTED] = encryptedSubscription
    } else if (replaceSubscription) {
        // A non-null subscription always overwrites; a null one deletes the stored value only when
        // replaceSubscription is true, otherwise it is kept.
        remove(IdentityStorage.Keys.SUBSCRIPTION_TOKEN_ENCRYPTED)
    }
    remove(IdentityStorage.Keys.LEGACY_ACCESS_TOKEN)
    remove(IdentityStorage.Keys.LEGACY_REFRESH_TOKEN)
    remove(IdentityStorage.Keys.LEGACY_SUBSCRIPTION_TOKEN)
}
