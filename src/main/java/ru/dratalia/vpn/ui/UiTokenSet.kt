package ru.dratalia.vpn.ui

import androidx.compose.ui.graphics.Color

/**
 * Набор цветов, которые реально получаются «активными» в рантайме.
 */
data class UiTokenSet(
    val bg: Color,
    val bgElevated: Color,
    val bgCard: Color,
    val bgInput: Color,
    val accent: Color,
    val accentBright: Color,
    val accentDeep: Color,
    val accentSoft: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val success: Color,
    val danger: Color,
    val warn: Color,
    val isDark: Boolean,
)
