/*
 * Renders one row of the location picker inside a lazy list, and the caller invokes it per index
 * from an item scope. The row tap and the radio button each get their own remembered handler. For
 * a healthy location both handlers pass it to onSelect. For an unhealthy one the row tap writes a
 * message into the caller-owned unavailableHint state, and the radio button does nothing. A
 * subtitle joins status, category and protocol tags.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.collections.listOfNotNull
import kotlin.collections.joinToString

import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.ui.UiTokens

/**
 * Строка списка локаций в диалоге выбора.
 * Тап по строке и клик по кружку обрабатываются отдельными обработчиками.
 */
class LocationItemContent(
    private val items: List<VPNLocation>,
    private val onSelect: (VPNLocation) -> Unit,
    private val unavailableHint: MutableState<String?>,
    private val usesAutoRegion: Boolean,
    private val selectedId: String?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val location = items[index]
        // When the auto region is in use, no row is shown as selected, even if its id matches
        // selectedId.
        val selected = !usesAutoRegion && location.id == selectedId
        // The remember keys are location and onSelect only, so the unavailableHint state is
        // captured when those keys were last recomputed.
        val onClick = remember(location, onSelect) {
            locationClickHandler(location, onSelect, unavailableHint)
        }
        val onSelectClick = remember(onSelect, location) {
            selectLocationAction(onSelect, location)
        }
        // Unhealthy rows are dimmed to 0.45 alpha but stay clickable, so a tap can still show the
        // availability hint.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = onClick
                )
                .alpha(if (location.isHealthy) 1f else 0.45f)
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The button is disabled for unhealthy locations, and its handler is also a no-op for
            // them.
            RadioButton(
                selected = selected,
                onClick = onSelectClick,
                enabled = location.isHealthy,
                colors = RadioButtonDefaults.colors(
                    selectedColor = UiTokens.accent
                )
            )
            // weight(1f) lets the text column take the row width left after the radio button.
            Column(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = location.displayTitle,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = UiTokens.textPrimary
                )
                // Nulls are dropped, so separators appear only between present parts. If every
                // part is null, the subtitle is empty. For example, statusLabel "online", group
                // "Smart-EU" and stealthReady true give "online · белый список · REALITY". A null
                // group counts as empty.
                Text(
                    text = listOfNotNull(
                        location.statusLabel,
                        if (location.group
                                .orEmpty()
                                .contains(
                                    other = "smart",
                                    ignoreCase = true
                                ) ||
                            location.group
                                .orEmpty()
                                .contains(
                                    other = "whitelist",
                                    ignoreCase = true
                                ) ||
                            location.role == "ru_entry"
                        ) {
                            "белый список"
                        } else if (
                            location.recommendedForBlocks
                        ) {
                            "для блокировок"
                        } else {
                            // No category tag when the group has neither keyword, the role is not
                            // "ru_entry" and the location is not recommended for blocks; the
                            // whitelist check wins over recommendedForBlocks.
                            null
                        },
                        if (location.stealthReady) {
                            "REALITY"
                        } else {
                            null
                        }
                    ).joinToString(" · "),
                    fontSize = 12.sp,
                    color = UiTokens.textSecondary
                )
            }
        }
    }
}

/**
 * Обработчик клика по строке выбора.
 * Недоступная локация показывает подсказку вместо выбора.
 */
private fun locationClickHandler(
    location: VPNLocation,
    onSelect: (VPNLocation) -> Unit,
    unavailableHint: MutableState<String?>
): () -> Unit {
    if (location.isHealthy) return { onSelect(location) }
    // The hint has the form "title: availabilityHint", for example "Frankfurt: maintenance".
    return { unavailableHint.value = "${location.displayTitle}: ${location.availabilityHint}" }
}

/**
 * Обработчик клика по радиокнопке.
 * Недоступную локацию выбрать нельзя.
 */
private fun selectLocationAction(
    onSelect: (VPNLocation) -> Unit,
    location: VPNLocation
): () -> Unit {
    // This repeats the enabled = false guard on the radio button, so an unhealthy location cannot
    // be selected through this handler.
    if (!location.isHealthy) return {}
    return { onSelect(location) }
}
