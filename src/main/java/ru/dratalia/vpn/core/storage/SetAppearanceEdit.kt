/*
 * Edit block storing the given appearance string, overwriting any previous setting.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAppearanceEdit(value: String): suspend MutablePreferences.() -> Unit = {
    this[IdentityStorage.Keys.APPEARANCE] = value
}
