/*
 * Draws a rounded bar with one tappable flag chip per AppLanguage entry, filling the chip equal to
 * selected with the accent color. The bar keeps no state: a tap only calls onSelect, so the
 * highlight moves only when the caller passes a new selected value.
 */
package ru.dratalia.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dratalia.vpn.AppLanguage

/**
 * compact sets every size at once: chips are 36 by 28 dp with 16 sp flags when true, and 52 by 42
 * dp with 22 sp flags when false.
 */
@Composable
fun LanguageChipBar(
    selected: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = true,
) {
    Row(
        modifier = modifier
            .background(UiTokens.bgCard, CircleShape)
            .padding(if (compact) 3.dp else 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Chips appear in the declaration order of the AppLanguage entries.
        AppLanguage.entries.forEach { language ->
            val isSelected = language == selected
            Box(
                modifier = Modifier
                    .width(if (compact) 36.dp else 52.dp)
                    .height(if (compact) 28.dp else 42.dp)
                    .background(if (isSelected) UiTokens.accent else Color.Transparent, CircleShape)
                    .clickable { onSelect(language) }
                    .semantics {
                        // Screen readers announce the native title instead of the flag glyph, and
                        // selected marks the active chip.
                        contentDescription = language.nativeTitle
                        this.selected = isSelected
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = language.flag,
                    fontSize = if (compact) 16.sp else 22.sp,
                )
            }
        }
    }
}
