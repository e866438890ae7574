/*
 * Exercises IdentityStorage's token storage on the app's DataStore: saving, partial update,
 * replacing the subscription token, clearing, and what happens when the keystore key disappears.
 * AndroidKeyStoreStandIn.install() runs before each test to give a fresh keystore. Calling it
 * again in the middle of a test drops the key that encrypted the stored values. The stored helper
 * reads the raw entries whose key names contain "token", so a test can see what sits at rest.
 */
package ru.dratalia.vpn.core.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import hoststub.AndroidKeyStoreStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val storage = IdentityStorage(context)

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    private fun tokens() = runBlocking {
        listOf(storage.getAccessToken(), storage.getRefreshToken(), storage.getSubscriptionToken())
    }

    /** Stored token entries, by key name. */
    private fun stored() = runBlocking {
        // Reads the preferences directly, past IdentityStorage, so these values are the encrypted
        // forms.
        context.dataStore.data.first().asMap().filterKeys { "token" in it.name }.mapKeys { it.key.name }
    }

    @Test fun tokensRoundTripAndClear() = runBlocking {
        storage.saveTokens("access-one", "refresh-one", "s1")
        assertEquals(3, stored().size)
        assertTrue(stored().values.none { "-one" in it.toString() }) // encrypted at rest
        // Saving without a subscription token keeps the stored one, so s1 survives.
        storage.saveTokens("a2", "r2")
        assertEquals(listOf("a2", "r2", "s1"), tokens())
        // With replaceSubscription = true, the omitted subscription token overwrites the stored
        // one and reads back as null.
        storage.saveTokens("a3", "r3", replaceSubscription = true)
        assertEquals(listOf("a3", "r3", null), tokens())
        storage.clearAuth()
        assertEquals(listOf(null, null, null), tokens())
    }

    @Test fun tokensThatNoLongerDecryptSignOut() = runBlocking {
        storage.saveTokens("a1", "r1", "s1")
        AndroidKeyStoreStandIn.install() // the keystore key is gone, as after a restore elsewhere
        // A token that can no longer be decrypted reads as null, and the token entries are removed
        // from storage.
        assertNull(storage.getAccessToken())
        assertEquals(emptyMap<String, Any>(), stored())
    }

    @Test fun nullLocationClearsSelection() = runBlocking {
        storage.setSelectedLocationId("nl-1")
        assertEquals("nl-1", storage.getSelectedLocationId())
        storage.setSelectedLocationId(null)
        assertNull(storage.getSelectedLocationId())
    }
}
