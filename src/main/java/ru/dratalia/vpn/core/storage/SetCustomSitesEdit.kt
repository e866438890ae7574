/*
 * Edit block replacing the stored custom-site set wholesale; an empty set is stored, not removed.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCustomSitesEdit(sites: Set<String>): suspend MutablePreferences.() -> Unit = {
    this[IdentityStorage.Keys.CUSTOM_SITES] = sites
}
