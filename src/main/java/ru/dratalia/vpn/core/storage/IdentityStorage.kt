/*
 * Keeps per-install ids, auth tokens and app settings in one Preferences DataStore. Each getter
 * reads a single snapshot with first(), and each setter writes through edit. The device id and
 * client id are created the first time they are asked for and stored, so later calls return the
 * same value. Tokens are always written after passing through AndroidTokenCipher.encrypt. Reads
 * move any plaintext legacy token into the encrypted key, and a failed decrypt removes every auth
 * key. Getters for settings supply their own default when a key has never been written.
 */
package ru.dratalia.vpn.core.storage

import android.content.Context
import android.provider.Settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import ru.dratalia.vpn.core.util.DeviceIdentity

/**
 * One store per process for this file name; it must differ from the support chat's store.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore("dratalia_identity")

/**
 * Persists install identity (`device_id`, `client_id`) and auth tokens.
 *
 * Device id is derived from ANDROID_ID when available; client id is a stable UUID.
 */
class IdentityStorage(private val context: Context) {
    // The key strings are what is on disk, so renaming one orphans values already saved under the
    // old name. The LEGACY_* keys are only read for migration and then removed.
    internal object Keys {
        val DEVICE_ID = stringPreferencesKey("ph_device_id")
        val CLIENT_ID = stringPreferencesKey("ph_client_id")
        val LEGACY_ACCESS_TOKEN = stringPreferencesKey("ph_access_token")
        val LEGACY_REFRESH_TOKEN = stringPreferencesKey("ph_refresh_token")
        val LEGACY_SUBSCRIPTION_TOKEN = stringPreferencesKey("ph_subscription_token")
        val ACCESS_TOKEN_ENCRYPTED = stringPreferencesKey("ph_access_token_encrypted")
        val REFRESH_TOKEN_ENCRYPTED = stringPreferencesKey("ph_refresh_token_encrypted")
        val SUBSCRIPTION_TOKEN_ENCRYPTED = stringPreferencesKey("ph_subscription_token_encrypted")
        val ONBOARDING_DONE = booleanPreferencesKey("ph_onboarding_done")
        val ROUTING_MODE = stringPreferencesKey("ph_routing_mode")
        val STEALTH_MODE = stringPreferencesKey("ph_stealth_mode")
        val SITE_PRESETS_ENABLED = stringSetPreferencesKey("ph_site_presets_enabled")
        val CUSTOM_SITES = stringSetPreferencesKey("ph_custom_sites")
        val APPEARANCE = stringPreferencesKey("ph_appearance")
        val SELECTED_LOCATION = stringPreferencesKey("ph_selected_location_id")
        val USES_AUTO_REGION = booleanPreferencesKey("ph_auto_region")
        val HOME_BANNER_DISMISSED = booleanPreferencesKey("ph_home_banner_dismissed")
        val PRIVACY_NOTICE_VERSION = intPreferencesKey("ph_privacy_disclosure_version")
        val ACCOUNT_PURCHASE = stringPreferencesKey("ph_account_purchase")
    }

    /** Install-stable device id. */
    val deviceId: Flow<String?> = context.dataStore.data.map { it[Keys.DEVICE_ID] }

    // Returns the stored id when present. A blank stored value counts as missing and is replaced.
    // Otherwise it derives an id from ANDROID_ID, falling back to generateDeviceId when
    // DeviceIdentity.derive returns null, and stores the result.
    suspend fun ensureDeviceId(): String {
        val existing = context.dataStore.data.first()[Keys.DEVICE_ID]
        if (!existing.isNullOrBlank()) return existing
        // Any exception from the settings lookup is treated the same as having no ANDROID_ID, so
        // derive receives null.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        val derived = DeviceIdentity.derive(androidId) ?: generateDeviceId()
        context.dataStore.edit { it[Keys.DEVICE_ID] = derived }
        return derived
    }

    /** Returns the stored client UUID, normalizing it or creating a new one when needed. */
    suspend fun getClientId(): String {
        val stored = context.dataStore.data.first()[Keys.CLIENT_ID]
        // A stored value that cannot be normalized, or no value at all, leads to a fresh lowercase
        // random UUID being saved in place of it.
        val normalized = normalizeClientUuid(stored)
        if (normalized == null) {
            val id = UUID.randomUUID().toString().lowercase()
            context.dataStore.edit { it[Keys.CLIENT_ID] = id }
            return id
        }
        // Rewrites the store only when normalization changed the text. For example, " ABC…" with
        // spaces and uppercase is saved back trimmed and lowercased.
        if (normalized != stored) {
            context.dataStore.edit { it[Keys.CLIENT_ID] = normalized }
        }
        return normalized
    }

    /** Accepts a canonical UUID or 32 hex digits (dashes get inserted); anything else yields null. */
    private fun normalizeClientUuid(raw: String?): String? {
        // Input is trimmed and lowercased before matching, so uppercase hex is accepted. Null and
        // whitespace-only input both end up empty and yield null.
        val value = raw?.trim()?.lowercase().orEmpty()
        if (value.isEmpty()) return null
        // The dashed form must have a version digit of 1-5 and a variant digit of 8, 9, a or b. A
        // dashed UUID with any other digit there falls through to null, and getClientId then
        // replaces it.
        if (Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$").matches(value)) {
            return value
        }
        // Bare hex is split 8-4-4-4-12 without checking the version or variant digits. For
        // example, 32 hex digits "0123…cdef" become "01234567-89ab-cdef-…".
        if (Regex("^[0-9a-f]{32}$").matches(value)) {
            return value.substring(0, 8) + "-" + value.substring(8, 12) + "-" +
                value.substring(12, 16) + "-" + value.substring(16, 20) +
                "-" + value.substring(20, 32)
        }
        return null
    }

    suspend fun getAccessToken(): String? =
        readEncryptedToken(Keys.ACCESS_TOKEN_ENCRYPTED, Keys.LEGACY_ACCESS_TOKEN)

    suspend fun getRefreshToken(): String? =
        readEncryptedToken(Keys.REFRESH_TOKEN_ENCRYPTED, Keys.LEGACY_REFRESH_TOKEN)

    suspend fun getSubscriptionToken(): String? =
        readEncryptedToken(Keys.SUBSCRIPTION_TOKEN_ENCRYPTED, Keys.LEGACY_SUBSCRIPTION_TOKEN)

    // The encrypted key takes priority. The legacy key is consulted only when no encrypted value
    // exists.
    private suspend fun readEncryptedToken(
        encryptedKey: Preferences.Key<String>,
        legacyKey: Preferences.Key<String>,
    ): String? {
        val prefs = context.dataStore.data.first()
        val encrypted = prefs[encryptedKey]
        if (encrypted != null) {
            return try {
                AndroidTokenCipher.decrypt(encrypted)
            } catch (_: Exception) {
                // A failed decrypt clears all three tokens, not just this one. It returns null, so
                // callers see the user as signed out.
                clearAuth()
                null
            }
        }
        // A blank legacy value counts as absent and is left in place.
        val legacy = prefs[legacyKey]?.takeIf { it.isNotBlank() } ?: return null
        // Migration encrypts the plaintext, then writes the encrypted value and removes the legacy
        // key in one edit. The plaintext is returned, so the first read after upgrading still
        // succeeds.
        val encryptedLegacy = AndroidTokenCipher.encrypt(legacy)
        context.dataStore.edit { edit ->
            edit[encryptedKey] = encryptedLegacy
            edit.remove(legacyKey)
        }
        return legacy
    }

    suspend fun saveTokens(
        access: String,
        refresh: String,
        subscription: String? = null,
        replaceSubscription: Boolean = false,
    ) {
        // All encryption happens before edit starts. An exception from the cipher therefore leaves
        // the stored tokens unchanged.
        val encAccess = AndroidTokenCipher.encrypt(access)
        val encRefresh = AndroidTokenCipher.encrypt(refresh)
        val encSubscription = subscription?.let { AndroidTokenCipher.encrypt(it) }
        context.dataStore.edit { prefs ->
            prefs[Keys.ACCESS_TOKEN_ENCRYPTED] = encAccess
            prefs[Keys.REFRESH_TOKEN_ENCRYPTED] = encRefresh
            prefs.remove(Keys.LEGACY_ACCESS_TOKEN)
            prefs.remove(Keys.LEGACY_REFRESH_TOKEN)
            // The legacy subscription key is removed on every save. With subscription null and
            // replaceSubscription false, only an already encrypted subscription survives.
            prefs.remove(Keys.LEGACY_SUBSCRIPTION_TOKEN)
            // A non-null subscription is stored. A null one is removed only when
            // replaceSubscription is true, and is otherwise kept.
            if (encSubscription != null) {
                prefs[Keys.SUBSCRIPTION_TOKEN_ENCRYPTED] = encSubscription
            } else if (replaceSubscription) {
                prefs.remove(Keys.SUBSCRIPTION_TOKEN_ENCRYPTED)
            }
        }
    }

    // Removes both the encrypted and legacy forms of all three tokens. Ids and settings keys are
    // left as they are.
    suspend fun clearAuth() {
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.ACCESS_TOKEN_ENCRYPTED)
            prefs.remove(Keys.REFRESH_TOKEN_ENCRYPTED)
            prefs.remove(Keys.LEGACY_ACCESS_TOKEN)
            prefs.remove(Keys.LEGACY_REFRESH_TOKEN)
            prefs.remove(Keys.SUBSCRIPTION_TOKEN_ENCRYPTED)
            prefs.remove(Keys.LEGACY_SUBSCRIPTION_TOKEN)
        }
    }

    // Returns 0 when no version has ever been recorded.
    suspend fun privacyNoticeVersion(): Int =
        context.dataStore.data.first()[Keys.PRIVACY_NOTICE_VERSION] ?: 0

    suspend fun setPrivacyNoticeVersion(version: Int) {
        context.dataStore.edit { it[Keys.PRIVACY_NOTICE_VERSION] = version }
    }

    // An absent key counts as not done.
    suspend fun isOnboardingDone(): Boolean =
        context.dataStore.data.first()[Keys.ONBOARDING_DONE] == true

    suspend fun setOnboardingDone(done: Boolean) {
        context.dataStore.edit { it[Keys.ONBOARDING_DONE] = done }
    }

    suspend fun getRoutingMode(): String? =
        context.dataStore.data.first()[Keys.ROUTING_MODE]

    suspend fun setRoutingMode(mode: String) {
        context.dataStore.edit { it[Keys.ROUTING_MODE] = mode }
    }

    suspend fun getStealthMode(): String? =
        context.dataStore.data.first()[Keys.STEALTH_MODE]

    suspend fun setStealthMode(mode: String) {
        context.dataStore.edit { it[Keys.STEALTH_MODE] = mode }
    }

    // Returns null when never set, which callers can tell apart from an explicitly saved empty
    // set.
    suspend fun getEnabledSitePresets(): Set<String>? =
        context.dataStore.data.first()[Keys.SITE_PRESETS_ENABLED]

    suspend fun setEnabledSitePresets(ids: Set<String>) {
        context.dataStore.edit { it[Keys.SITE_PRESETS_ENABLED] = ids }
    }

    // Unlike the presets, an absent value comes back as an empty set.
    suspend fun getCustomSites(): Set<String> =
        context.dataStore.data.first()[Keys.CUSTOM_SITES] ?: emptySet()

    suspend fun setCustomSites(sites: Set<String>) {
        context.dataStore.edit { it[Keys.CUSTOM_SITES] = sites }
    }

    // Falls back to "dark" when no appearance has been saved.
    suspend fun getAppearance(): String =
        context.dataStore.data.first()[Keys.APPEARANCE] ?: "dark"

    suspend fun setAppearance(value: String) {
        context.dataStore.edit { it[Keys.APPEARANCE] = value }
    }

    suspend fun getSelectedLocationId(): String? =
        context.dataStore.data.first()[Keys.SELECTED_LOCATION]

    /** Null clears the saved server. */
    suspend fun setSelectedLocationId(id: String?) {
        context.dataStore.edit(SetSelectedLocationId(id))
    }

    // An absent key counts as enabled, so auto region is on until it is explicitly set to false.
    suspend fun usesAutoRegion(): Boolean =
        context.dataStore.data.first()[Keys.USES_AUTO_REGION] ?: true

    suspend fun setUsesAutoRegion(enabled: Boolean) {
        context.dataStore.edit { it[Keys.USES_AUTO_REGION] = enabled }
    }

    suspend fun isHomeBannerDismissed(): Boolean =
        context.dataStore.data.first()[Keys.HOME_BANNER_DISMISSED] == true

    suspend fun setHomeBannerDismissed(dismissed: Boolean) {
        context.dataStore.edit { it[Keys.HOME_BANNER_DISMISSED] = dismissed }
    }

    /** JSON of the pending account purchase (PendingAccountPurchase), or null. */
    suspend fun accountPurchase(): String? =
        context.dataStore.data.first()[Keys.ACCOUNT_PURCHASE]

    suspend fun setAccountPurchase(json: String?) {
        context.dataStore.edit(AccountPurchaseEdit(json))
    }

    // Produces 32 lowercase hex digits. The 36-character UUID string loses its 4 dashes.
    internal fun generateDeviceId(): String =
        UUID.randomUUID().toString().replace("-", "").lowercase()
}
