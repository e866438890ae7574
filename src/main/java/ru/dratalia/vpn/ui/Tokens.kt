/*
 * Holds two fixed palettes, dark and light, and hands one of them to composables through a static
 * composition local. DrataLiaTheme turns an AppearanceMode into a dark flag and provides the
 * matching set to its content. Content outside the theme gets the dark set. The two sets share the
 * same accent and status colours and differ in surfaces, text, accent-tint alpha and the final
 * boolean.
 */
package ru.dratalia.vpn.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import ru.dratalia.vpn.core.model.AppearanceMode

/**
 * Uses Compose's Color(Long), which reads the value as 0xAARRGGBB, so the 0xFF prefix means fully
 * opaque.
 */
fun tokenColor(argb: Long): Color = Color(argb)

/**
 * Arguments are positional, so their order must match the UiTokenSet constructor; the final true
 * marks this set as dark.
 */
private val DarkTokens = UiTokenSet(
    tokenColor(0xFF08090B),
    tokenColor(0xFF0E1014),
    tokenColor(0xFF12151A),
    tokenColor(0xFF161A21),
    tokenColor(0xFFC91A1C),
    tokenColor(0xFFE42A2D),
    tokenColor(0xFFA30F1B),
    tokenColor(0xFFC91A1C).copy(alpha = 0.14f),
    tokenColor(0xFFF5F6F7),
    tokenColor(0xFF969BA5),
    tokenColor(0xFF6B7280),
    tokenColor(0xFF3DDC84),
    tokenColor(0xFFF12632),
    tokenColor(0xFFE6A23C),
    true,
)

private val LightTokens = UiTokenSet(
    Color(0xFFF8F9FC),
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFEBEDF0),
    tokenColor(0xFFC91A1C),
    tokenColor(0xFFE42A2D),
    tokenColor(0xFFA30F1B),
    tokenColor(0xFFC91A1C).copy(alpha = 0.1f),
    Color(0xFF101114),
    Color(0xFF5C6370),
    Color(0xFF8B929E),
    tokenColor(0xFF3DDC84),
    tokenColor(0xFFF12632),
    tokenColor(0xFFE6A23C),
    false,
)

/**
 * DarkTokens is the fallback when no DrataLiaTheme wraps the content. Being static, a new value
 * recomposes everything below the provider.
 */
val LocalUiTokens = staticCompositionLocalOf { DarkTokens }

@Composable
fun DrataLiaTheme(appearance: AppearanceMode, content: @Composable () -> Unit) {
    // AUTO reads the system setting during composition, so a system theme change recomposes this
    // and swaps the set.
    val dark = when (appearance) {
        AppearanceMode.DARK -> true
        AppearanceMode.LIGHT -> false
        AppearanceMode.AUTO -> isSystemInDarkTheme()
    }
    // Both sets are file-level values, so the provided value changes only when the dark flag
    // flips.
    CompositionLocalProvider(LocalUiTokens provides (if (dark) DarkTokens else LightTokens)) {
        content()
    }
}
