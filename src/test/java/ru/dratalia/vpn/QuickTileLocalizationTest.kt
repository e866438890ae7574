/*
 * Checks that QuickTileLocalization.string follows app_language in the proon_ui preferences. kk
 * yields the Kazakh tile text, while an unrecognized code falls back to the context's own string
 * resource.
 */
package ru.dratalia.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickTileLocalizationTest {
    @Test
    fun tileTextsFollowTheLanguageSavedInTheApp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = context.getSharedPreferences("proon_ui", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the lookup right after reads the new value.
        prefs.edit().putString("app_language", "kk").commit()
        assertEquals("Қосулы", QuickTileLocalization.string(context, R.string.quick_settings_tile_on))
        prefs.edit().putString("app_language", "unknown").commit()
        assertEquals(
            context.getString(R.string.quick_settings_tile_on),
            QuickTileLocalization.string(context, R.string.quick_settings_tile_on),
        )
    }
}
