/*
 * Draws a round connect button from a VPN connection state. The state picks one ring color that
 * tints the halo, the ring border and the icon, and the large flag picks one of two size sets.
 * While connecting, an infinite transition pulses the whole button's scale, and clicks go straight
 * to the caller's callback.
 */
package ru.dratalia.vpn.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.dratalia.vpn.core.model.VPNConnectionState

@Composable
fun VPNConnectButton(
    state: VPNConnectionState,
    onClick: () -> Unit,
    large: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Connecting and Disconnected share the accent color and the power icon, so only the pulse
    // tells them apart.
    val ringColor = when (state) {
        is VPNConnectionState.Connected -> UiTokens.success
        is VPNConnectionState.Error -> UiTokens.danger
        is VPNConnectionState.Connecting -> UiTokens.accent
        is VPNConnectionState.Disconnected -> UiTokens.accent
    }

    // Sizes nest: large gives 200, 168 and 140 dp, leaving 16 dp from halo edge to ring and 14 dp
    // from ring to disc per side; small gives 148, 124 and 104 dp.
    val outerSize = if (large) 200.dp else 148.dp
    val ringSize = if (large) 168.dp else 124.dp
    val innerSize = if (large) 140.dp else 104.dp
    val iconSize = if (large) 44.dp else 34.dp

    // Пульсация только во время подключения
    val pulseScale = if (state is VPNConnectionState.Connecting) {
        // The transition is created only in this branch, so it leaves composition when the state
        // changes and starts again from 1.0 on the next Connecting state.
        val infinite = rememberInfiniteTransition(label = "vpn-pulse")
        // Reverse mode runs 1.0 to 1.08 in 1100 ms and back, a 2200 ms cycle.
        val pulse by infinite.animateFloat(
            initialValue = 1.0f,
            targetValue = 1.08f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1100),
                repeatMode = RepeatMode.Reverse
            ),
            label = "pulse-scale"
        )
        pulse
    } else {
        1.0f
    }

    // Scale comes after size, so layout keeps outerSize while the drawing grows to 216 dp for the
    // large button.
    Box(
        modifier = modifier
            .size(outerSize)
            .scale(pulseScale)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(outerSize)
                .background(ringColor.copy(alpha = 0.15f), CircleShape)
        )
        Box(
            modifier = Modifier
                .size(ringSize)
                .border(3.dp, ringColor.copy(alpha = 0.55f), CircleShape)
        )
        Box(
            modifier = Modifier
                .size(innerSize)
                .background(UiTokens.bgElevated, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (state is VPNConnectionState.Connected) {
                    Icons.Filled.Check
                } else {
                    Icons.Filled.PowerSettingsNew
                },
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = ringColor
            )
        }
    }
}

/**
 * Unlike the button ring, Disconnected maps to the secondary text color here rather than the
 * accent.
 */
@Composable
fun connectionStatusColor(state: VPNConnectionState): Color = when (state) {
    is VPNConnectionState.Connected -> UiTokens.success
    is VPNConnectionState.Connecting -> UiTokens.accent
    is VPNConnectionState.Error -> UiTokens.danger
    is VPNConnectionState.Disconnected -> UiTokens.textSecondary
}
