/*
 * Edit block storing the banner-dismissed flag; false is written, not removed.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setHomeBannerDismissedEdit(dismissed: Boolean): suspend MutablePreferences.() -> Unit = {
    this[IdentityStorage.Keys.HOME_BANNER_DISMISSED] = dismissed
}
