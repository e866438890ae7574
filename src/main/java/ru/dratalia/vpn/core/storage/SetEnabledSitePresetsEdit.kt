/*
 * Edit block replacing the stored set of enabled preset ids with the given set.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setEnabledSitePresetsEdit(ids: Set<String>): suspend MutablePreferences.() -> Unit = {
    this[IdentityStorage.Keys.SITE_PRESETS_ENABLED] = ids
}
