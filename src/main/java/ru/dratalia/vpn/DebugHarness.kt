package ru.dratalia.vpn

import android.content.Intent
import android.os.Bundle

import ru.dratalia.vpn.core.state.ScreenshotHarness

/**
 * Debug-only screenshot harness driven by the `ph_*` Intent extras. In this build
 * [fromIntent] always returns null, so [isScreenshotMode] stays false.
 */
object DebugHarness {
    const val KEY_ONBOARDING = "ph_debug_onboarding"
    const val KEY_SHEET = "ph_screenshot_sheet"
    const val KEY_TAB = "ph_screenshot_tab"
    const val KEY_CONNECTED = "ph_screenshot_connected"
    const val KEY_MODE = "ph_screenshot_mode"
    const val KEY_LANG = "ph_screenshot_lang"

    /**
     * Volatile so a harness set on one thread is seen by isScreenshotMode readers on others.
     */
    @Volatile
    var current: ScreenshotHarness? = null
        private set

    val isScreenshotMode: Boolean get() = current != null

    /** No-op in this build. */
    fun install(intent: Intent?) {
    }

    fun fromIntent(intent: Intent?): ScreenshotHarness? {
        return null
    }

    /**
     * Boolean extras become "1" or "0"; any other value uses toString(), and an absent key gives
     * null.
     */
    private fun intentValue(bundle: Bundle, key: String): String? = when (val v = bundle.get(key)) {
        null -> null
        is Boolean -> if (v) "1" else "0"
        else -> v.toString()
    }
}
