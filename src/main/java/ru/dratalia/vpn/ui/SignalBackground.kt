/*
 * Paints a static full-screen backdrop: the theme background colour, then on a Canvas three radial
 * accent glows, a grid of 1 px lines, and a dark radial fade centred on the bottom edge. All
 * colours and the dark or light alpha choices are read from UiTokens during composition. Glow
 * radii and grid spacing are fixed in dp, so they keep their physical size while glow centres move
 * with the canvas width and height.
 */
package ru.dratalia.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** Signal backdrop: soft accent radial glows over the background + faint grid. Static (non-animated). */
@Composable
fun SignalBackground(modifier: Modifier = Modifier) {
    // In dark mode every glow and the grid use about one and a half to two times the light-mode
    // alpha, for example 0.16 against 0.08 for the upper bloom.
    val dark = UiTokens.isDark
    val topGlowA = if (dark) 0.16f else 0.08f   // accent bloom upper
    val topGlowB = if (dark) 0.12f else 0.05f   // deep accent bloom left
    val gridA    = if (dark) 0.03f else 0.02f
    val accent     = UiTokens.accent
    val accentDeep = UiTokens.accentDeep
    // Captured during composition so px() can convert dp sizes inside the draw block.
    val density = LocalDensity.current

    Box(modifier = modifier.fillMaxSize().background(UiTokens.bg), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // Converts dp to pixels; at density 2.0, px(64f) gives 128 px.
            fun px(dp: Float) = with(density) { dp.dp.toPx() }

            // Upper bloom (accent)
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = topGlowA), Color.Transparent),
                    center = Offset(w * 0.72f, -h * 0.05f),
                    radius = px(340f),
                ),
            )
            // Left bloom (deep accent)
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(accentDeep.copy(alpha = topGlowB), Color.Transparent),
                    center = Offset(w * 0.08f, h * 0.22f),
                    radius = px(280f),
                ),
            )
            // Faint lower accent haze for depth
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = topGlowA * 0.5f), Color.Transparent),
                    center = Offset(w * 0.90f, h * 0.85f),
                    radius = px(260f),
                ),
            )
            // Faint grid
            val grid = px(64f)
            // White at alpha gridA in both modes, so the lines read as faint highlights over
            // either background.
            val gridColor = Color.White.copy(alpha = gridA)
            var x = 0f
            // Columns start at 0 and step by grid while x <= w, so a line lands on the right edge
            // only for exact multiples; with w = 300 px and grid = 128 px, lines fall at 0, 128
            // and 256.
            while (x <= w) { drawLine(gridColor, Offset(x, 0f), Offset(x, h), strokeWidth = 1f); x += grid }
            var y = 0f
            // Rows follow the same rule; the bottom darkening is drawn after the grid, so it also
            // dims the lower grid lines.
            while (y <= h) { drawLine(gridColor, Offset(0f, y), Offset(w, y), strokeWidth = 1f); y += grid }
            // Bottom darkening
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(Color.Black.copy(alpha = if (dark) 0.35f else 0.04f), Color.Transparent),
                    center = Offset(w * 0.5f, h),
                    radius = px(420f),
                ),
            )
        }
    }
}
