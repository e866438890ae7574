/*
 * Edit block that stores the given id as the device id, replacing any existing value.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun ensureDeviceIdEdit(id: String): suspend MutablePreferences.() -> Unit = {
    this[IdentityStorage.Keys.DEVICE_ID] = id
}
