/*
 * Draws a static splash screen with the brand mark, title and tagline centred vertically, and a
 * short bar near the bottom. The background is drawn as the first child of a Box, and the content
 * column is drawn over it.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dratalia.vpn.ui.BrandMark
import ru.dratalia.vpn.ui.DrataLiaTitle
import ru.dratalia.vpn.ui.SignalBackground
import ru.dratalia.vpn.ui.UiTokens

@Composable
fun SplashScreen(viewModel: VpnViewModel) {
    Box(modifier = Modifier.fillMaxSize()) {
        SignalBackground()
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This spacer and the one after the tagline share the leftover height equally. That
            // places the logo group midway between the top inset and the bar.
            Spacer(Modifier.weight(1f))
            BrandMark(size = 68.dp)
            DrataLiaTitle(fontSize = 24, modifier = Modifier.padding(top = 16.dp))
            Text(
                "Интернет работает\nБез лишних действий",
                color = UiTokens.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 12.dp),
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            Spacer(Modifier.weight(1f))
            // This bar does not animate. A 120dp accentSoft track holds a 72dp accent segment
            // pinned to its start, so it always shows 60% filled. RoundedCornerShape(50) makes
            // both 4dp-high ends fully round.
            Box(
                Modifier.width(120.dp).height(4.dp).background(UiTokens.accentSoft, RoundedCornerShape(50))
            ) {
                Box(
                    Modifier
                        .width(72.dp)
                        .height(4.dp)
                        .background(UiTokens.accent, RoundedCornerShape(50))
                        .align(Alignment.CenterStart)
                )
            }
            // Keeps the bar 48dp above the column's bottom padding.
            Spacer(Modifier.height(48.dp))
        }
    }
}
