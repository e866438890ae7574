/*
 * Builds a preferences edit block that deletes the encrypted access, refresh and subscription
 * tokens and their legacy keys; removing an absent key has no effect.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearAuthEdit(): suspend MutablePreferences.() -> Unit =
    {
        remove(IdentityStorage.Keys.ACCESS_TOKEN_ENCRYPTED)
        remove(IdentityStorage.Keys.REFRESH_TOKEN_ENCRYPTED)
        remove(IdentityStorage.Keys.SUBSCRIPTION_TOKEN_ENCRYPTED)
        remove(IdentityStorage.Keys.LEGACY_ACCESS_TOKEN)
        remove(IdentityStorage.Keys.LEGACY_REFRESH_TOKEN)
        remove(IdentityStorage.Keys.LEGACY_SUBSCRIPTION_TOKEN)
    }
