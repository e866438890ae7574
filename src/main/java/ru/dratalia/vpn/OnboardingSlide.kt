/*
 * Holds the icon and texts shown on one onboarding slide.
 */
package ru.dratalia.vpn

import androidx.compose.ui.graphics.vector.ImageVector

internal data class OnboardingSlide(
    val icon: ImageVector,
    val title: String,
    val body: String,
)
