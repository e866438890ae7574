/*
 * Draws the mode settings screen: a routing mode choice, a stealth mode dropdown, and the lists of
 * preset and custom sites that are sent through the VPN. Each value shown is collected from
 * StateFlows on VpnViewModel, and each user action is passed back through a setter on that view
 * model, so the screen keeps no copy of settings beyond one composition. Only the dropdown, the
 * domain text field, the message under it and a remembered list size are held locally. Any edit to
 * the site lists made while another routing mode is active first switches routing to SITES, then
 * applies the edit.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dratalia.vpn.core.model.RoutingMode
import ru.dratalia.vpn.core.model.SitePreset
import ru.dratalia.vpn.core.model.SitePresetCatalog
import ru.dratalia.vpn.core.model.StealthMode
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.util.SingBoxRouting
import ru.dratalia.vpn.ui.SelectableRow
import ru.dratalia.vpn.ui.SignalBackground
import ru.dratalia.vpn.ui.UiTokens

/**
 * Recomposes whenever any of the five collected flows emits, so every branch below is decided
 * again from the latest view model values.
 */
@Composable
fun ModeScreen(viewModel: VpnViewModel) {
    val routingMode by viewModel.routingMode.collectAsState()
    val stealthMode by viewModel.stealthMode.collectAsState()
    val connectionState by viewModel.connectionState.collectAsState()
    // Map from preset id to its switch state; a preset with no entry counts as off further down.
    val sitePresetsState by viewModel.sitePresetEnabled.collectAsState()
    val customSitesState by viewModel.customSites.collectAsState()
    // Snapshot of the delegated state in a plain val, so addDomain and the list below see the same
    // list during one composition.
    val customSites = customSitesState
    // Local UI state: whether the stealth menu is open, the raw text in the domain field, and the
    // message and its error flag shown under the field.
    var dropdownExpanded by remember { mutableStateOf(false) }
    var domainInput by remember { mutableStateOf("") }
    var inputMessage by remember { mutableStateOf<String?>(null) }
    var inputHasError by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // Remembered without a key, so it survives recompositions and starts at the list size seen on
    // first composition. On that first run of the effect the counts are equal, so the screen does
    // not scroll on open.
    var knownCustomCount by remember { mutableStateOf(customSites.size) }
    // Scroll to the bottom when a new custom site has been added
    LaunchedEffect(customSites.size) {
        // Only growth triggers the scroll: going from 3 to 4 sites scrolls, while removing one (4
        // to 3) just updates the remembered count.
        if (customSites.size > knownCustomCount) scrollState.animateScrollTo(scrollState.maxValue)
        knownCustomCount = customSites.size
    }
    // Only the Connecting state is treated as a mode change in progress; the banner below depends
    // on it.
    val modeSwitching = connectionState is VPNConnectionState.Connecting
    // Read as a plain property on each recomposition, not collected as state; it feeds the SITES
    // subtitle and the empty-selection warning.
    val enabledSiteCount = viewModel.enabledSiteCount
    val isSitesMode = routingMode == RoutingMode.SITES

    // Shared by the keyboard Done action and the round add button. It checks the input with
    // SingBoxRouting.normalizeHost and then takes one of three outcomes: error, duplicate, or add.
    fun addDomain() {
        val raw = domainInput.trim()
        // A null result means normalizeHost rejected the text, and that is handled the same way as
        // blank input.
        val normalized = SingBoxRouting.normalizeHost(raw)
        when {
            // Keeps the typed text in the field and sets the error flag, so the message is drawn
            // in the warning color.
            raw.isEmpty() || normalized == null -> {
                inputMessage = "Укажите домен, например twitch.tv"
                inputHasError = true
            }
            // Duplicates are found by comparing the normalized host with the stored list. This is
            // not an error: the field is cleared and the message uses the secondary color.
            customSites.contains(normalized) -> {
                inputMessage = "Уже добавлено: $normalized"
                inputHasError = false
                domainInput = ""
            }
            else -> {
                // Adding a domain while SMART or FULL is active switches to SITES first, because
                // the list only applies in that mode.
                if (!isSitesMode) viewModel.setRoutingMode(RoutingMode.SITES)
                // The trimmed raw text is passed, not the normalized form; the duplicate check
                // above used the normalized form.
                viewModel.addCustomSite(raw)
                // A note appears only when normalization changed more than letter case. If
                // normalizeHost returned "twitch.tv" for "Twitch.TV", the lowercase input matches
                // and no note is shown. A result that differs from the lowercase input is shown
                // back to the user.
                inputMessage =
                    if (normalized != raw.lowercase()) "Добавлено как $normalized" else null
                inputHasError = false
                domainInput = ""
            }
        }
    }

    // The background is drawn first in the Box, so the scrolling column is layered above it.
    Box(modifier = Modifier.fillMaxSize()) {
        SignalBackground()
        // The scroll modifier comes before padding, so the padding scrolls with the content. The
        // scrollState here is the one the add-site effect animates.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            Text(
                text = "Режим",
                color = UiTokens.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Как работает VPN",
                color = UiTokens.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp),
            )

            Spacer(modifier = Modifier.height(16.dp))
            // Banner shown only while the connection is in the Connecting state.
            if (modeSwitching) {
                Text(
                    text = "VPN переподключается, чтобы применить режим. Это займёт несколько секунд.",
                    color = UiTokens.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(UiTokens.bgCard, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                )
                Spacer(modifier = Modifier.height(10.dp))
            }
            // Each row is selected by comparing with the current routingMode; clicking only calls
            // the view model, and the highlight moves once the flow emits the new mode.
            SelectableRow(
                title = RoutingMode.SMART.title,
                subtitle = RoutingMode.SMART.subtitle,
                badge = RoutingMode.SMART.badge,
                selected = routingMode == RoutingMode.SMART,
                onClick = { viewModel.setRoutingMode(RoutingMode.SMART) },
            )
            Spacer(modifier = Modifier.height(10.dp))
            SelectableRow(
                title = RoutingMode.FULL.title,
                subtitle = RoutingMode.FULL.subtitle,
                selected = routingMode == RoutingMode.FULL,
                onClick = { viewModel.setRoutingMode(RoutingMode.FULL) },
            )
            Spacer(modifier = Modifier.height(10.dp))
            // With no sites enabled, the plain subtitle is used. Otherwise the subtitle, a label
            // and the count are each passed through translated and joined with spaces; for
            // example, 3 enabled sites end the text with " 3".
            SelectableRow(
                title = RoutingMode.SITES.title, subtitle =
                    if (enabledSiteCount == 0) RoutingMode.SITES.subtitle
                    else translated(RoutingMode.SITES.subtitle) + " " + translated("Выбрано сайтов:") + " $enabledSiteCount",
                selected = isSitesMode,
                onClick = { viewModel.setRoutingMode(RoutingMode.SITES) },
            )
            // Warning shown only when SITES is active and nothing is selected. The same count of
            // zero also leaves the subtitle above without a count.
            if (isSitesMode && enabledSiteCount == 0) {
                Text(
                    text = "Выберите хотя бы один сайт или добавьте свой домен.",
                    color = UiTokens.warn,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 10.dp, start = 4.dp),
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            // The row and the DropdownMenu share this Box, so the menu is anchored to the row that
            // opens it.
            Box {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(UiTokens.bgCard, RoundedCornerShape(18.dp))
                        .clickable { dropdownExpanded = true }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Shield,
                        contentDescription = null,
                        tint = UiTokens.accent,
                        modifier = Modifier.size(22.dp),
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = "Маскировка",
                        color = UiTokens.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // A weighted spacer takes all free width, pushing the current mode title and
                    // arrow to the right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = stealthMode.title,
                        color = UiTokens.textSecondary,
                        fontSize = 15.sp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowDown,
                        contentDescription = null,
                        tint = UiTokens.textTertiary
                    )
                }
                DropdownMenu(
                    expanded = dropdownExpanded,
                    onDismissRequest = { dropdownExpanded = false },
                    containerColor = UiTokens.bgElevated,
                ) {
                    // One item per StealthMode entry, in declaration order; a check mark marks the
                    // one equal to the collected stealthMode.
                    StealthMode.entries.forEach { mode ->
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(mode.title)
                                        Text(
                                            text = mode.subtitle,
                                            color = UiTokens.textTertiary,
                                            fontSize = 12.sp,
                                        )
                                    }
                                    if (mode == stealthMode) {
                                        Icon(
                                            imageVector = Icons.Filled.Check,
                                            contentDescription = null,
                                            tint = UiTokens.accent,
                                            modifier = Modifier.size(18.dp),
                                        )
                                    }
                                }
                            },
                            onClick = {
                                viewModel.setStealthMode(mode)
                                dropdownExpanded = false
                            },
                        )
                    }
                }
            }
            // Subtitle of the active stealth mode, shown under the card so it stays visible while
            // the menu is closed.
            Text(
                text = stealthMode.subtitle,
                color = UiTokens.textTertiary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp, start = 4.dp),
            )

            Spacer(modifier = Modifier.height(20.dp))
            // Hint shown outside SITES mode, saying that touching a toggle switches to that mode,
            // which matches the onToggle handler below.
            if (!isSitesMode) {
                Text(
                    text = "Список работает только в режиме «По сайтам». Изменение тоггла включит этот режим.",
                    color = UiTokens.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            // Outside SITES mode the whole sites section is only faded to 42 percent opacity. Its
            // switches, field and buttons still respond, and each handler switches the mode
            // itself.
            Column(modifier = Modifier
                .fillMaxWidth()
                .alpha(if (isSitesMode) 1f else 0.42f)) {
                Text(
                    text = "САЙТЫ ЧЕРЕЗ VPN",
                    color = UiTokens.textTertiary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.6.sp,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(UiTokens.bgCard, RoundedCornerShape(18.dp)),
                ) {
                    // Presets come from SitePresetCatalog.all in catalog order, and their switch
                    // states are looked up by preset.id in the collected map.
                    SitePresetCatalog.all.forEachIndexed { index, preset ->
                        SitePresetRow(
                            preset = preset,
                            isOn = sitePresetsState[preset.id] ?: false,
                            enabled = isSitesMode,
                            onToggle = { on ->
                                if (!isSitesMode) viewModel.setRoutingMode(RoutingMode.SITES)
                                viewModel.setPresetEnabled(preset.id, on)
                            },
                        )
                        // Dividers go only between rows, so a catalog of n presets gets n - 1
                        // dividers.
                        if (index != SitePresetCatalog.all.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = 14.dp),
                                color = Color.White.copy(alpha = 0.06f),
                                thickness = 1.dp,
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "СВОИ САЙТЫ",
                    color = UiTokens.textTertiary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.6.sp,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each keystroke clears the message, so an old error or note disappears as
                    // soon as the user edits the text.
                    TextField(
                        value = domainInput,
                        onValueChange = {
                            domainInput = it; inputMessage = null
                        },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("twitch.tv") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { addDomain() }),
                        shape = RoundedCornerShape(12.dp),
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = UiTokens.textPrimary,
                            unfocusedTextColor = UiTokens.textPrimary,
                            focusedContainerColor = UiTokens.bgInput,
                            unfocusedContainerColor = UiTokens.bgInput,
                            cursorColor = UiTokens.accent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // A 48 dp round button; clickable comes after background, so the whole circle
                    // is the tap target.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .background(UiTokens.accent, CircleShape)
                            .clickable { addDomain() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Add, contentDescription = translated("Добавить"),
                            tint = Color.White
                        )
                    }
                }
                // Shown only while a message is set; its color follows inputHasError, warning for
                // bad input and secondary for duplicate or renamed notes.
                inputMessage?.let {
                    Text(
                        it,
                        color = if (inputHasError) UiTokens.warn else UiTokens.textSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(start = 4.dp, top = 8.dp)
                    )
                }

                // The custom list card is left out entirely when the list is empty, together with
                // the spacer before it.
                if (customSites.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(UiTokens.bgCard, RoundedCornerShape(18.dp))
                    ) {
                        // Rows are drawn in the order of the collected list; each delete icon
                        // removes the exact stored string it shows.
                        customSites.forEachIndexed { index, domain ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = domain,
                                    color = UiTokens.textPrimary,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier.weight(1f),
                                )
                                Icon(
                                    imageVector = Icons.Filled.Delete,
                                    contentDescription = translated("Удалить"),
                                    tint = UiTokens.danger,
                                    modifier = Modifier
                                        .size(20.dp)
                                        .clickable { viewModel.removeCustomSite(domain) },
                                )
                            }
                            // Same divider rule as the presets: none after the last domain.
                            if (index != customSites.lastIndex) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = 14.dp),
                                    color = Color.White.copy(alpha = 0.06f),
                                    thickness = 1.dp,
                                )
                            }
                        }
                    }
                }
                Text(
                    text = "Через VPN пойдут только выбранные сайты — остальной трафик идёт напрямую и на полной скорости.",
                    color = UiTokens.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            Spacer(modifier = Modifier.height(28.dp))
        }
    }
}

/**
 * One preset row: an icon tile, title and subtitle, and a switch. The enabled flag changes only
 * colors and is not passed to the Switch, so the row can still be toggled while dimmed.
 */
@Composable
private fun SitePresetRow(
    preset: SitePreset,
    isOn: Boolean,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When enabled, the tile uses the preset's own tint at 18 percent alpha behind the icon
        // drawn at full tint. When disabled, both use textTertiary instead.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    if (enabled) Color(preset.tint).copy(alpha = 0.18f) else UiTokens.textTertiary.copy(alpha = 0.14f),
                    RoundedCornerShape(10.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = presetIcon(preset.id),
                contentDescription = null,
                tint = if (enabled) Color(preset.tint) else UiTokens.textTertiary,
                modifier = Modifier.size(18.dp),
            )
        }
        // Weighted so the text takes the width left between the fixed 36 dp tile and the switch.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
        ) {
            Text(
                text = preset.title,
                color = UiTokens.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = preset.subtitle,
                color = UiTokens.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // onToggle gets the new checked value; the displayed state changes only after the caller's
        // map is updated and recomposes this row.
        Switch(
            checked = isOn,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = UiTokens.success,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = UiTokens.bgInput,
                uncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}

/**
 * Maps known preset ids to icons by exact string match. Any other id, such as one added to the
 * catalog later, falls back to the same cloud icon used for "cloudflare".
 */
private fun presetIcon(id: String): ImageVector = when (id) {
    "cloudflare" -> Icons.Filled.Cloud
    "youtube" -> Icons.Filled.PlayArrow
    "instagram" -> Icons.Filled.CameraAlt
    "tiktok" -> Icons.Filled.MusicNote
    "discord" -> Icons.Filled.Forum
    "whatsapp" -> Icons.Filled.Phone
    "telegram" -> Icons.Filled.Send
    "chatgpt" -> Icons.Filled.AutoAwesome
    else -> Icons.Filled.Cloud
}
