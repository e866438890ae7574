package ru.dratalia.vpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dratalia.vpn.Text

/** Full-width filled accent button; the label is translated. */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = UiTokens.accent,
            contentColor = Color.White,
            disabledContainerColor = UiTokens.accent.copy(alpha = 0.35f),
            disabledContentColor = Color.White.copy(alpha = 0.6f),
        ),
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Full-width secondary button: transparent with a faint outline. */
@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, UiTokens.textTertiary.copy(alpha = 0.35f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = UiTokens.textPrimary),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** Rounded card column on bgCard. [spacing] separates the children; 0 lets them space themselves. */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    padding: Dp = 18.dp,
    spacing: Dp = 0.dp,
    corner: Dp = 18.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(corner))
            .background(UiTokens.bgCard)
            .then(modifier)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** Radio-like card with a title, an optional badge and a subtitle; the selected one gets an accent border. */
@Composable
fun SelectableRow(title: String, subtitle: String, badge: String? = null, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(UiTokens.bgCard)
            .border(if (selected) 1.5.dp else 1.dp, (if (selected) UiTokens.accent else UiTokens.textTertiary).copy(alpha = if (selected) 0.7f else 0.22f), shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (selected) UiTokens.accent else UiTokens.textTertiary,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = UiTokens.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (badge != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        badge,
                        modifier = Modifier.background(UiTokens.accentSoft, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 3.dp),
                        color = UiTokens.accent, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            Text(subtitle, modifier = Modifier.padding(top = 4.dp), color = UiTokens.textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/** An icon in a tinted rounded square. */
@Composable
fun IconBadge(icon: ImageVector) {
    Box(Modifier.size(64.dp).background(UiTokens.accentSoft, RoundedCornerShape(18.dp)), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = UiTokens.accent)
    }
}

/** The product name as a wordmark; [byline] adds "от ProON" under it. */
@Composable
fun DrataLiaTitle(fontSize: Int, modifier: Modifier = Modifier, byline: Boolean = false) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("VulPiNe", color = UiTokens.textPrimary, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
        if (byline) Text("от ProON", color = UiTokens.textSecondary, fontSize = 13.sp)
    }
}

/** A settings line: icon, title, optional value and chevron; without [onClick] it is not clickable. */
@Composable
fun SettingsRow(
    title: String,
    icon: ImageVector,
    value: String? = null,
    showChevron: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = UiTokens.accent)
        Spacer(Modifier.width(12.dp))
        Text(title, modifier = Modifier.weight(1f), color = UiTokens.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        if (value != null) Text(value, modifier = Modifier.padding(start = 8.dp), color = UiTokens.textSecondary, fontSize = 14.sp)
        if (showChevron) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = UiTokens.textTertiary)
    }
}

/** Thin line between settings rows. */
@Composable
fun SettingsDivider() {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 14.dp), color = Color.White.copy(alpha = 0.06f), thickness = 1.dp)
}
