/*
 * Suspend edit action that writes the given privacy notice version into a MutablePreferences,
 * replacing any earlier stored version.
 */
package ru.dratalia.vpn.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPrivacyNoticeVersion(
    private val version: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[IdentityStorage.Keys.PRIVACY_NOTICE_VERSION] = version
    }
}
