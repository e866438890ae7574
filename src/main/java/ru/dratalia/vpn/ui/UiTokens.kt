/*
 * Exposes each color and the dark flag of the active token set as a read-only composable property,
 * so UI code can write UiTokens.accent instead of LocalUiTokens.current.accent. Every getter reads
 * LocalUiTokens.current again on each access, so these properties can only be read inside a
 * @Composable function.
 */
package ru.dratalia.vpn.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Holds no state of its own and caches nothing; each value comes from LocalUiTokens.current at the
 * moment it is read.
 */
object UiTokens {
    val bg: Color                @Composable get() = LocalUiTokens.current.bg
    val bgElevated: Color        @Composable get() = LocalUiTokens.current.bgElevated
    val bgCard: Color            @Composable get() = LocalUiTokens.current.bgCard
    val bgInput: Color           @Composable get() = LocalUiTokens.current.bgInput
    val accent: Color            @Composable get() = LocalUiTokens.current.accent
    val accentBright: Color      @Composable get() = LocalUiTokens.current.accentBright
    val accentDeep: Color        @Composable get() = LocalUiTokens.current.accentDeep
    val accentSoft: Color        @Composable get() = LocalUiTokens.current.accentSoft
    val textPrimary: Color       @Composable get() = LocalUiTokens.current.textPrimary
    val textSecondary: Color     @Composable get() = LocalUiTokens.current.textSecondary
    val textTertiary: Color      @Composable get() = LocalUiTokens.current.textTertiary
    val success: Color           @Composable get() = LocalUiTokens.current.success
    val danger: Color            @Composable get() = LocalUiTokens.current.danger
    val warn: Color              @Composable get() = LocalUiTokens.current.warn
    /**
     * The Boolean flag goes through the same lookup, so checking it also requires a composable
     * context.
     */
    val isDark: Boolean          @Composable get() = LocalUiTokens.current.isDark
}
