/*
 * Shows a modal bottom sheet for picking a VPN server: an automatic-region entry followed by the
 * caller's locations, narrowed by a search field. All data arrives as parameters, and every user
 * action goes back out through callbacks (select, refresh, start or stop ping, dismiss), so the
 * caller owns the list, the selection and the ping run. Only three values live here: the search
 * text, the title of the last unavailable server the user tapped, and a flag set when the user
 * asks to stop a ping. Ping status flags decide which progress, summary and hint lines appear
 * above the search field.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.util.ServerCheckPolicy
import ru.dratalia.vpn.ui.UiTokens
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * The ping pairs are read as (checked, total) for pingProgress and (working, unavailable) for
 * pingSummary; pingStopped adds a third count for servers not yet checked, and pingEtaSec is in
 * seconds.
 */
@Composable
fun LocationPickerDialog(
    locations: List<VPNLocation>,
    selectedId: String?,
    usesAutoRegion: Boolean,
    onSelectAuto: () -> Unit,
    onSelect: (VPNLocation) -> Unit,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit = {},
    onPing: () -> Unit = {},
    onStopPing: () -> Unit = {},
    pingProgress: Pair<Int, Int>? = null,
    pingEtaSec: Int? = null,
    pingSummary: Pair<Int, Int>? = null,
    pingStopped: Triple<Int, Int, Int>? = null,
    error: String? = null,
    statusMessage: String? = null,
    isRefreshing: Boolean = false,
    isPinging: Boolean = false,
) {
    // All three values are remembered across recompositions but are lost when the sheet leaves
    // composition, so reopening starts with an empty search and no hint.
    var search by remember { mutableStateOf("") }
    var unavailableHint by remember { mutableStateOf<String?>(null) }
    // Set only from the ping button while a ping is running; it disables that button so onStopPing
    // fires once per run.
    var stopRequested by remember { mutableStateOf(false) }

    // Reset transient flags as soon as the ping state changes
    if (!isPinging && stopRequested) {
        // Written during composition: once the caller reports the ping has ended, the flag clears
        // and the button becomes usable again; the guard keeps this from writing on every pass.
        stopRequested = false
    }

    if (isPinging && unavailableHint != null) {
        // A new run will replace the last results, so a hint about a server that failed the
        // previous check is dropped as soon as pinging starts.
        unavailableHint = null
    }

    // A blank query keeps every location; otherwise the trimmed query is matched without case
    // against the title or the country, and a null country never matches a non-blank query. For
    // example, " ger " trims to "ger" and keeps a location whose country is "Germany".
    val filtered = locations.filter {
        search.isBlank() ||
            it.displayTitle.contains(search.trim(), ignoreCase = true) ||
            (it.country ?: "").contains(search.trim(), ignoreCase = true)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = UiTokens.bgElevated,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Сервер",
                        color = UiTokens.textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The count reflects the filtered list, so it shrinks as the user types.
                    Text(
                        text = ServerCheckPolicy.serversRu(filtered.size),
                        color = UiTokens.textTertiary,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                // The close button and a swipe or outside tap both end in the same onDismiss
                // callback.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.close), color = UiTokens.textSecondary)
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled while a refresh is in flight, so repeated taps cannot start overlapping
                // refreshes.
                TextButton(onClick = onRefresh, enabled = !isRefreshing) {
                    Text(
                        text = when {
                            isRefreshing -> stringResource(R.string.server_refreshing)
                            else -> stringResource(R.string.server_refresh)
                        },
                        color = UiTokens.accent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // One button both starts and stops pinging, choosing by isPinging at tap time; any
                // tap also clears the unavailable hint.
                TextButton(
                    onClick = {
                        unavailableHint = null
                        if (isPinging) {
                            stopRequested = true
                            onStopPing()
                        } else {
                            onPing()
                        }
                    },
                    enabled = !stopRequested,
                ) {
                    Text(
                        text = when {
                            // Three labels: stopping (stop asked, run not yet ended), stop
                            // (running), and ping (idle).
                            isPinging && stopRequested -> stringResource(R.string.server_ping_stopping)
                            isPinging -> stringResource(R.string.server_ping_stop)
                            else -> stringResource(R.string.server_ping)
                        },
                        color = UiTokens.accent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            if (!isPinging) {
                // The minimum height keeps space reserved even when statusMessage is null, so the
                // list below does not jump as messages come and go.
                Box(modifier = Modifier.fillMaxWidth().heightIn(min = 22.dp).padding(bottom = 8.dp)) {
                    if (statusMessage != null) {
                        Text(
                            text = statusMessage,
                            color = UiTokens.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            // The completed-check summary, with working and unavailable counts, appears only after
            // pinging ends.
            if (!isPinging && pingSummary != null) {
                Text(
                    text = "Проверка завершена: работают ${pingSummary.first}, недоступны ${pingSummary.second}",
                    color = UiTokens.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // Shown only when there is no completed summary, so pingSummary wins if the caller
            // sets both; it lists working, unavailable and unchecked counts and says that pinging
            // again continues with the unchecked servers.
            if (!isPinging && pingSummary == null && pingStopped != null) {
                Text(
                    text = "Проверка остановлена: работают ${pingStopped.first}, недоступны ${pingStopped.second}" +
                        ", не проверено ${pingStopped.third}" +
                        ". Нажмите «Пинг», чтобы продолжить с непроверенных.",
                    color = UiTokens.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // Names the server the user last tapped that failed the latest check and says it
            // cannot be selected until checked again.
            unavailableHint?.let { msg ->
                Text(
                    text = "Сервер «$msg» не прошёл последнюю проверку, выбрать его нельзя. " +
                        "Нажмите «Пинг», чтобы проверить заново.",
                    color = UiTokens.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // While a stop is pending, progress and ETA are replaced by a note that the check is
            // waiting for the current server to finish.
            if (isPinging && stopRequested) {
                Text(
                    text = "Останавливаем проверку: дожидаемся конца текущего сервера",
                    color = UiTokens.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            } else if (isPinging) {
                pingProgress?.let { (checked, total) ->
                    Text(
                        text = "Проверено $checked из $total",
                        color = UiTokens.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
                // Under 60 seconds reads as less than a minute; otherwise (eta + 30) / 60 rounds
                // to the nearest minute, so 89 s gives 119 / 60 = 1 and 90 s gives 120 / 60 = 2.
                pingEtaSec?.let { eta ->
                    Text(
                        text = if (eta < 60) {
                            "Осталось меньше минуты"
                        } else {
                            "Осталось примерно ${(eta + 30) / 60} мин."
                        },
                        color = UiTokens.textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
                Text(
                    text = "Приложение по очереди подключается к каждому серверу и проверяет, " +
                        "идёт ли через него трафик. На это время VPN включается сам; " +
                        "проверка займёт несколько минут.",
                    color = UiTokens.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                label = { Text(stringResource(R.string.server_search)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = UiTokens.textPrimary,
                    unfocusedTextColor = UiTokens.textPrimary,
                    cursorColor = UiTokens.accent,
                ),
            )

            // The empty-state text is picked in order: locations present means the search filtered
            // them all out, then the caller's error, then a prompt to sign in by email and refresh
            // the subscription. The automatic entry still shows below it.
            if (filtered.isEmpty()) {
                Text(
                    text = when {
                        locations.isNotEmpty() -> "Серверы не найдены"
                        error != null -> error
                        else -> "Нет серверов. Войдите по email и обновите подписку."
                    },
                    color = UiTokens.danger,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }

            // A fixed height is needed because a LazyColumn cannot take unbounded height inside
            // the sheet's Column.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(420.dp),
            ) {
                // The automatic entry is always first, always shown as online, and marked selected
                // from usesAutoRegion rather than from selectedId.
                item(key = "automatic-region") {
                    ItemRow(
                        title = stringResource(R.string.server_region_automatic),
                        subtitle = stringResource(R.string.server_region_automatic_hint),
                        isSelected = usesAutoRegion,
                        online = true,
                        onClick = {
                            onSelectAuto()
                        },
                    )
                }
                // Compose requires lazy item keys to be unique, so location ids must not repeat or
                // equal "automatic-region".
                items(filtered.size, key = { filtered[it].id }) { i ->
                    val loc = filtered[i]
                    val avail = loc.isHealthy
                    val selected = loc.id == selectedId
                    ItemRow(
                        title = loc.displayTitle,
                        subtitle = serverSubtitle(loc, usesAutoRegion),
                        isSelected = selected,
                        online = avail,
                        onClick = {
                            if (!avail) {
                                // A tap on a server that failed the check does not reach onSelect;
                                // it only records the title for the hint shown above the list.
                                unavailableHint = loc.displayTitle
                            } else {
                                unavailableHint = null
                                onSelect(loc)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * One server row: a radio marker, the title and the subtitle. An offline row is dimmed but stays
 * clickable, so the caller can explain why it cannot be chosen.
 */
@Composable
private fun ItemRow(title: String, subtitle: String, isSelected: Boolean, online: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .alpha(if (online) 1f else 0.45f)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = isSelected,
            onClick = onClick,
            enabled = online,
            colors = RadioButtonDefaults.colors(selectedColor = UiTokens.accent),
        )
        Column(modifier = Modifier.padding(start = 4.dp).weight(1f)) {
            Text(text = title, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = UiTokens.textPrimary)
            Text(text = subtitle, fontSize = 12.sp, color = UiTokens.textSecondary)
        }
    }
}

/**
 * The status label, then "белый список" for a smart/whitelist group or the ru_entry role (else
 * "для блокировок" when recommended for blocks), then "REALITY" when stealth-ready, joined with
 * " · ". The auto-region flag does not change the line.
 */
internal fun serverSubtitle(loc: VPNLocation, usesAutoRegion: Boolean): String = listOfNotNull(
    loc.statusLabel,
    if (loc.group.orEmpty().contains("smart", ignoreCase = true) ||
        loc.group.orEmpty().contains("whitelist", ignoreCase = true) ||
        loc.role == "ru_entry"
    ) "белый список" else if (loc.recommendedForBlocks) "для блокировок" else null,
    if (loc.stealthReady) "REALITY" else null,
).joinToString(" · ")
