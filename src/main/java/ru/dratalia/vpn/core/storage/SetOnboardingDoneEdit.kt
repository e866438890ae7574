/*
 * Edit block storing the onboarding-done flag, overwriting any earlier value.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setOnboardingDoneEdit(done: Boolean): suspend MutablePreferences.() -> Unit = {
    this[IdentityStorage.Keys.ONBOARDING_DONE] = done
}
