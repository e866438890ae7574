/*
 * Renders the home screen's main column. It shows a brand mark and title, a pill with download and
 * upload counters, a pill-shaped switch that starts or stops the connection, and status lines
 * beneath it. An instance is built from plain values that stay fixed for that instance and from
 * State holders whose values are read inside invoke, so the composition that reads them is redrawn
 * when they change. isConnected decides the counters' placeholder, the status colour and which of
 * the two lower lines appears, while isOn drives the switch's look, its accessibility text and
 * what the toggle action receives.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.ui.BrandMark
import ru.dratalia.vpn.ui.DrataLiaTitle
import ru.dratalia.vpn.ui.UiTokens
import ru.dratalia.vpn.ui.connectionStatusColor

/**
 * isOn, statusText and isConnected are plain snapshots, so only a new instance can change them.
 * The State parameters are read through .value during composition. showOffer is the only mutable
 * holder and is passed on to toggleConnection without being read here.
 */
internal class HomeScreenColumnContent(
    private val isOn: Boolean,
    private val viewModel: VpnViewModel,
    private val statusText: String,
    private val isConnected: Boolean,
    private val trafficAvailable: State<Boolean>,
    private val downBytes: State<Long>,
    private val upBytes: State<Long>,
    private val showOffer: MutableState<Boolean>,
    private val networkLost: State<Boolean>,
    private val connectionState: State<VPNConnectionState>,
    private val connectedSeconds: State<Int>
) {
    /**
     * Lays out every child top to bottom in one full-width column, 18dp apart and centred
     * horizontally.
     */
    @Composable
    operator fun invoke(sectionCard: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The fixed 180dp box keeps the title at a constant offset, because the 154dp mark is
            // centred inside it with 13dp of space above and below.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp),
                contentAlignment = Alignment.Center
            ) {
                BrandMark(154.dp)
            }
            DrataLiaTitle(20)
            Row(
                modifier = Modifier
                    .background(UiTokens.bgInput, RoundedCornerShape(50))
                    .padding(16.dp, 9.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // While connected without traffic stats, a dash is shown instead of the byte count
                TrafficChip(
                    Icons.Filled.ArrowDownward,
                    UiTokens.success,
                    if (isConnected && !trafficAvailable.value) "\u2014" else formatBytes(downBytes.value)
                )
                // Uses the same rule as the download chip, written the other way round. Showing
                // bytes when not connected or when stats are available is exactly the negation of
                // the dash case, so both chips switch to the dash together.
                TrafficChip(
                    Icons.Filled.ArrowUpward,
                    UiTokens.danger,
                    if (!isConnected || trafficAvailable.value) formatBytes(upBytes.value) else "\u2014"
                )
            }
            // The track takes the accent colour when on and the tertiary text colour when off.
            val accent: Color =
                if (isOn) UiTokens.accent else UiTokens.textTertiary
            // The track is 100 by 52dp with 4dp inner padding, which leaves a 92 by 44dp area; the
            // 44dp knob fills its height and moves 48dp between the ends. The whole track is the
            // toggle target with the Switch role. onValueChange ignores the new value and passes
            // the current isOn, viewModel and showOffer to toggleConnection, so the switch only
            // changes its look when a new isOn is supplied.
            Box(
                modifier = Modifier
                    .size(100.dp, 52.dp)
                    .clip(CircleShape)
                    .background(accent)
                    .toggleable(
                        value = isOn,
                        role = Role.Switch,
                        onValueChange = {
                            toggleConnection(isOn, viewModel, showOffer)
                        }
                    )
                    .semantics {
                        // Screen readers get one of two fixed strings picked by isOn, so the
                        // spoken label follows the same flag as the knob position.
                        contentDescription = if (isOn) "\u0412\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u044c VPN" else "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c VPN"
                    }
                    .padding(4.dp)
            ) {
                // Switch knob: right side when on, left side when off
                val alignment: Alignment =
                    if (isOn) Alignment.CenterEnd else Alignment.CenterStart
                // The knob sits inside the padded area, so its 44dp matches the track's inner
                // height exactly.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .align(alignment)
                        .background(
                            Color.White,
                            CircleShape
                        )
                )
            }
            // If the network is lost while connected, the danger colour overrides whatever
            // connectionStatusColor gives for the current connectionState.
            Text(
                text = statusText,
                color = if (isConnected && networkLost.value) UiTokens.danger else connectionStatusColor(
                    connectionState.value
                ),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            // This warning and the duration below use opposite networkLost conditions, so while
            // connected exactly one of them shows, and while disconnected neither does.
            if (isConnected && networkLost.value) {
                Text(
                    text = "\u041d\u0435\u0442 \u0441\u0435\u0442\u0438. VPN \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0441\u044f, \u043a\u043e\u0433\u0434\u0430 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0432\u0435\u0440\u043d\u0451\u0442\u0441\u044f",
                    color = UiTokens.danger,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
            // Shows connectedSeconds formatted by formatDuration in a monospace font.
            if (isConnected && !networkLost.value) {
                Text(
                    text = formatDuration(connectedSeconds.value),
                    color = UiTokens.textSecondary,
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
