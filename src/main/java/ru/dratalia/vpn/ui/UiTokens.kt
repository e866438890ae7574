package ru.dratalia.vpn.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object UiTokens {
    val bg: Color                @Composable get() = localUiTokens.current.bg
    val bgElevated: Color        @Composable get() = localUiTokens.current.bgElevated
    val bgCard: Color            @Composable get() = localUiTokens.current.bgCard
    val bgInput: Color           @Composable get() = localUiTokens.current.bgInput
    val accent: Color            @Composable get() = localUiTokens.current.accent
    val accentBright: Color      @Composable get() = localUiTokens.current.accentBright
    val accentDeep: Color        @Composable get() = localUiTokens.current.accentDeep
    val accentSoft: Color        @Composable get() = localUiTokens.current.accentSoft
    val textPrimary: Color       @Composable get() = localUiTokens.current.textPrimary
    val textSecondary: Color     @Composable get() = localUiTokens.current.textSecondary
    val textTertiary: Color      @Composable get() = localUiTokens.current.textTertiary
    val success: Color           @Composable get() = localUiTokens.current.success
    val danger: Color            @Composable get() = localUiTokens.current.danger
    val warn: Color              @Composable get() = localUiTokens.current.warn
    /**
     * isDark is read from the same UiTokenSet as the colors, so it always matches the palette in
     * use.
     */
    val isDark: Boolean          @Composable get() = localUiTokens.current.isDark
}
