/*
 * Renders the home screen of the VPN app from the StateFlows of VpnViewModel. It derives
 * connection and subscription flags from them and shows a status card with the connect button,
 * then either a subscription prompt or the expiry and location cards, and then error-specific
 * actions. Local boolean flags open the overlays: the offer sheet, the payment dialog, the email
 * login sheet and the location picker. Pressing connect without a subscription opens the offer.
 * The offer leads to login or payment, and a login started from "choose plan" goes on to payment.
 * Helper functions format the session timer and traffic counters.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dratalia.vpn.core.model.AppTab
import ru.dratalia.vpn.core.model.RoutingMode
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.util.ConnectFailureMessage
import ru.dratalia.vpn.core.util.NetworkAvailability
import ru.dratalia.vpn.ui.BrandMark
import ru.dratalia.vpn.ui.GhostButton
import ru.dratalia.vpn.ui.PrimaryButton
import ru.dratalia.vpn.ui.SectionCard
import ru.dratalia.vpn.ui.UiTokens
import kotlinx.coroutines.yield

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(viewModel: VpnViewModel) {
    // Each collectAsState call recomposes the screen whenever its flow emits, so every value below
    // is re-read on each emission.
    val connectionState by viewModel.connectionState.collectAsState()
    val selectedLocation by viewModel.selectedLocation.collectAsState()
    val usesAutoRegion by viewModel.usesAutoRegion.collectAsState()
    val connectedSeconds by viewModel.connectedSeconds.collectAsState()
    val uploadBytes by viewModel.uploadBytes.collectAsState()
    val downloadBytes by viewModel.downloadBytes.collectAsState()
    val trafficAvailable by viewModel.trafficAvailable.collectAsState()
    val locations by viewModel.locations.collectAsState()
    val user by viewModel.user.collectAsState()
    val nativeDevices by viewModel.nativeDevices.collectAsState()
    val accountRestoring by viewModel.accountRestoring.collectAsState()
    val lastError by viewModel.lastError.collectAsState()
    val alwaysOnNotice by viewModel.alwaysOnNotice.collectAsState()
    val networkLost by viewModel.networkLost.collectAsState()
    val showNoSubscriptionAlert by viewModel.showNoSubscriptionAlert.collectAsState()
    val refreshing by viewModel.isRefreshingSubscription.collectAsState()
    val pingingServers by viewModel.isPingingServers.collectAsState()
    val serverCheckProgress by viewModel.serverCheckProgress.collectAsState()
    val serverCheckEtaSec by viewModel.serverCheckEtaSec.collectAsState()
    val serverCheckSummary by viewModel.serverCheckSummary.collectAsState()
    val serverCheckStopped by viewModel.serverCheckStopped.collectAsState()
    val toastMessage by viewModel.toastMessage.collectAsState()
    val routingMode by viewModel.routingMode.collectAsState()
    val sitePresetEnabled by viewModel.sitePresetEnabled.collectAsState()
    val customSites by viewModel.customSites.collectAsState()
    // True only in SITES routing when no preset is on (the map is empty or every value is false)
    // and there are no custom sites. For example, presets {a=false, b=false} with an empty
    // customSites give true. The error block uses it to offer the site list instead of server
    // choices and to hide the support button.
    val siteListEmpty = routingMode == RoutingMode.SITES &&
        (sitePresetEnabled.isEmpty() || sitePresetEnabled.values.all { !it }) &&
        customSites.isEmpty()

    // These overlay flags are held with remember, so they survive recompositions but reset when
    // HomeScreen leaves the composition.
    var showEmailLogin by remember { mutableStateOf(false) }
    var showPay by remember { mutableStateOf(false) }
    var showOffer by remember { mutableStateOf(false) }
    // Set when login is opened from "choose plan", so that a successful login continues into
    // payment. Every path that closes or reopens login without that intent clears it.
    var continueToPay by remember { mutableStateOf(false) }
    var showLocationPicker by remember { mutableStateOf(false) }

    val isConnected = connectionState is VPNConnectionState.Connected
    val isConnecting = connectionState is VPNConnectionState.Connecting
    val isBusy = isConnected || isConnecting
    // Needs both a signed-in user and the view model flag. toggleConnection checks only the view
    // model flag.
    val hasSubscription = user != null && viewModel.hasActiveDrataLiaSubscription
    val subscriptionProblem by viewModel.subscriptionProblem.collectAsState()

    // Без подписки вместо подключения показываем предложение оформить её.
    fun toggleConnection() {
        // A busy tunnel is always toggled, so a user can disconnect or cancel even when the
        // subscription check would now fail.
        if (isBusy) {
            viewModel.toggleVpn()
        } else if (!viewModel.hasActiveDrataLiaSubscription) {
            showOffer = true
        } else {
            viewModel.toggleVpn()
        }
    }

    // Connected with networkLost shows a waiting message. Connecting while servers are being
    // pinged shows the server-check text instead.
    val statusText = when (connectionState) {
        is VPNConnectionState.Connected -> if (networkLost) "Ожидание сети…" else "Подключено"
        is VPNConnectionState.Connecting -> if (pingingServers) "Проверка серверов…" else "Подключение…"
        is VPNConnectionState.Error -> "Не удалось подключиться"
        else -> "Не подключено"
    }
    val scrollState = rememberScrollState()

    // При ошибке прокручиваем экран вниз, к её тексту.
    LaunchedEffect(connectionState is VPNConnectionState.Error) {
        // The effect is keyed on a Boolean, so it restarts only when the state enters or leaves
        // Error. A change from one Error to another Error with a different message does not scroll
        // again.
        if (connectionState is VPNConnectionState.Error) {
            // yield suspends once before maxValue is read, so the scroll target is taken after
            // that pause rather than in the same step the effect started.
            yield()
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }

    // The view model's alert is a one-shot signal. Dismissing it resets the flow and hands the
    // request to the local offer sheet. When the key later turns false, the effect does nothing.
    LaunchedEffect(showNoSubscriptionAlert) {
        if (showNoSubscriptionAlert) {
            viewModel.dismissNoSubscriptionAlert()
            showOffer = true
        }
    }

    // The padding comes after verticalScroll, so it scrolls together with the content rather than
    // staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(UiTokens.bg)
            .verticalScroll(scrollState)
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Главная", fontSize = 30.sp, fontWeight = FontWeight.Bold, color = UiTokens.textPrimary)

        SectionCard(padding = 24.dp, spacing = 24.dp) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = statusText,
                    color = when {
                        // Error takes precedence and is shown in red. A connection with its
                        // network present uses the accent color. Anything else, including
                        // Connected with networkLost, uses the primary text color.
                        connectionState is VPNConnectionState.Error -> UiTokens.danger
                        isConnected && !networkLost -> UiTokens.accent
                        else -> UiTokens.textPrimary
                    },
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The timer and traffic only appear while Connected. The traffic chips also need
                // trafficAvailable.
                if (isConnected) {
                    Text(
                        text = formatDuration(connectedSeconds),
                        color = UiTokens.textSecondary,
                        fontFamily = FontFamily.Monospace,
                    )
                    if (trafficAvailable) {
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            TrafficChip(Icons.Filled.KeyboardArrowUp, UiTokens.accent, formatBytes(uploadBytes))
                            TrafficChip(Icons.Filled.KeyboardArrowDown, UiTokens.accent, formatBytes(downloadBytes))
                        }
                    }
                }
                // The label follows isBusy, so during Connecting the button already reads
                // "disconnect", and toggleConnection then calls toggleVpn.
                PrimaryButton(
                    text = if (isBusy) "Отключить" else "Подключить",
                    onClick = { toggleConnection() },
                )
            }
        }

        // The card stays hidden while accountRestoring is true. It appears only after restoring
        // ends without an active subscription.
        if (!hasSubscription && !accountRestoring) {
            SectionCard(padding = 18.dp, spacing = 16.dp) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = if (user == null) {
                            "Для подключения нужна активная подписка. Выберите тариф или войдите, если уже оплатили."
                        } else {
                            "На этом аккаунте подписка не найдена. Если вы уже оплатили, обновите подписку или войдите той же почтой, что указали при оплате."
                        },
                        color = UiTokens.textSecondary,
                        textAlign = TextAlign.Center,
                    )
                    if (user != null) {
                        // The reason line needs both a signed-in user and a non-null
                        // subscriptionProblem.
                        subscriptionProblem?.let { reason ->
                            Text(
                                text = "Причина: $reason",
                                color = UiTokens.warn,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    if (user == null) {
                        Text(
                            text = "Входите той же почтой, что указали при оплате на сайте.",
                            color = UiTokens.textSecondary,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // A signed-out user goes to login first, with continueToPay set so that
                    // payment follows. A signed-in user goes straight to payment.
                    PrimaryButton(
                        text = "Выбрать тариф",
                        onClick = {
                            if (user == null) {
                                continueToPay = true
                                showEmailLogin = true
                            } else {
                                showPay = true
                            }
                        },
                    )
                    // Sign-in from the help actions clears continueToPay, so that login returns
                    // without opening payment.
                    NoSubscriptionHelpActions(
                        viewModel = viewModel,
                        signedIn = user != null,
                        refreshing = refreshing,
                        onSignIn = {
                            continueToPay = false
                            showEmailLogin = true
                        },
                    )
                }
            }
        }

        // The expiry and location cards appear only when hasSubscription is true, which is the
        // opposite case to the prompt card above.
        if (hasSubscription) {
            // Дата окончания подписки — на отдельной карточке под статусом подключения.
            val expiry = viewModel.subscriptionExpiryForDisplay
            // A null expiry shows a dash. Otherwise the date is formatted for the current app
            // language.
            val expiryText = expiry?.let { DisplayDates.date(it, LocalAppLanguage.current) } ?: "—"
            SectionCard(padding = 18.dp, spacing = 16.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(text = expiryText, color = UiTokens.textPrimary, fontWeight = FontWeight.Medium, fontSize = 15.sp)
                }
            }
            // The whole card is clickable and opens the location picker.
            SectionCard(
                modifier = Modifier.clickable { showLocationPicker = true },
                padding = 18.dp,
                spacing = 16.dp,
            ) {
                // The elvis operator applies only to the else branch. Auto mode shows the fixed
                // text, and otherwise the raw location id is shown, or a dash when nothing is
                // selected.
                Text(
                    text = if (usesAutoRegion) "Автоматический выбор" else selectedLocation?.id ?: "—",
                    color = UiTokens.textPrimary,
                )
            }
        }

        // The always-on notice is shown only while not Connected.
        if (alwaysOnNotice && !isConnected) {
            Text(
                text = "Системная «Постоянная VPN» включена, но не может поднять туннель без приложения. Подключаем…",
                color = UiTokens.textSecondary,
                fontSize = 13.sp,
            )
        }

        // Cancel is offered only during Connecting and not while servers are being pinged. It
        // calls disconnect rather than toggleVpn.
        if (isConnecting && !pingingServers) {
            GhostButton(text = "Отмена", onClick = { viewModel.disconnect() })
        }

        // Последняя ошибка запуска и действия по ней.
        if (connectionState is VPNConnectionState.Error) {
            // connectionState is a delegated property, so Kotlin cannot smart-cast it, and the
            // explicit cast is needed to read message.
            val errorText = (connectionState as VPNConnectionState.Error).message
            Text(text = errorText, color = UiTokens.danger, fontSize = 14.sp)
            val permissionDenied = ConnectFailureMessage.isPermissionDenied(errorText)
            val noInternet = NetworkAvailability.isNoInternetMessage(errorText)
            // Only the first matching branch is shown. Permission and no-internet failures get a
            // plain retry. Otherwise the empty site list gets a link to the mode tab. Otherwise,
            // with a subscription and known locations, the user gets server alternatives.
            if (permissionDenied || noInternet) {
                PrimaryButton(text = "Повторить", onClick = { viewModel.connect() })
            } else if (siteListEmpty) {
                PrimaryButton(
                    text = "К списку сайтов",
                    onClick = { viewModel.selectTab(AppTab.MODE) },
                )
            } else if (hasSubscription && locations.isNotEmpty()) {
                GhostButton(text = "Выбрать другой сервер") {
                    showLocationPicker = true
                }
                // The auto option is hidden when auto is already selected. It switches to auto and
                // immediately starts a new connection.
                if (!usesAutoRegion) {
                    GhostButton(text = "Автоматический выбор") {
                        viewModel.selectAutoRegion()
                        viewModel.connect()
                    }
                }
            }
            // Support is offered for every error except the empty-site-list case.
            if (!siteListEmpty) {
                GhostButton(text = "Написать в поддержку") { viewModel.selectTab(AppTab.SUPPORT) }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
    }

    // skipPartiallyExpanded opens the sheet fully. Any dismiss gesture clears showOffer, which
    // removes the sheet from composition.
    if (showOffer) {
        ModalBottomSheet(
            containerColor = UiTokens.bgCard,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            onDismissRequest = { showOffer = false },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                BrandMark(64.dp)
                Text(
                    text = "Подписка VulPiNe",
                    color = UiTokens.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "Для подключения нужна активная подписка. Выберите тариф или войдите, если уже оплатили.",
                    color = UiTokens.textSecondary,
                    textAlign = TextAlign.Center,
                )
                // The sheet is closed first, then the same routing as the card button applies:
                // login with continueToPay when signed out, payment when signed in.
                PrimaryButton(
                    text = "Выбрать тариф",
                    onClick = {
                        showOffer = false
                        if (user == null) {
                            continueToPay = true
                            showEmailLogin = true
                        } else {
                            showPay = true
                        }
                    },
                )
                Text(
                    text = "Входите той же почтой, что указали при оплате на сайте.",
                    color = UiTokens.textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                // Here onDismiss closes the sheet before sign-in or the support tab opens, so the
                // two overlays never stack.
                NoSubscriptionHelpActions(
                    viewModel = viewModel,
                    signedIn = user != null,
                    refreshing = refreshing,
                    onDismiss = { showOffer = false },
                    onSignIn = {
                        continueToPay = false
                        showEmailLogin = true
                    },
                )
            }
        }
    }

    if (showPay) {
        PaymentDialog(
            viewModel,
            onDismiss = { showPay = false },
        )
    }

    if (showEmailLogin) {
        // Closing without logging in also drops continueToPay, so a later login will not jump into
        // payment.
        EmailLoginSheet(
            viewModel,
            onDismiss = {
                showEmailLogin = false
                continueToPay = false
            },
            onSuccess = {
                showEmailLogin = false
                if (continueToPay && !viewModel.hasActiveDrataLiaSubscription) showPay = true
                continueToPay = false
            },
        )
    }

    if (showLocationPicker) {
        // This effect sits inside the if, so it leaves the composition when the picker closes. The
        // subscription therefore refreshes once each time the picker opens.
        LaunchedEffect(Unit) { viewModel.refreshSubscription() }
        // Choosing a location or auto mode closes the picker. Refresh, ping and stop-check keep it
        // open and feed progress back through the flows collected above.
        LocationPickerDialog(
            locations = locations,
            selectedId = selectedLocation?.id,
            usesAutoRegion = usesAutoRegion,
            onSelectAuto = {
                viewModel.selectAutoRegion()
                showLocationPicker = false
            },
            onSelect = {
                viewModel.selectLocation(it)
                showLocationPicker = false
            },
            onDismiss = { showLocationPicker = false },
            onRefresh = viewModel::refreshSubscription,
            onPing = viewModel::pingServers,
            onStopPing = viewModel::stopServerCheck,
            pingProgress = serverCheckProgress,
            pingEtaSec = serverCheckEtaSec,
            pingSummary = serverCheckSummary,
            pingStopped = serverCheckStopped,
            error = lastError,
            statusMessage = toastMessage,
            isRefreshing = refreshing,
            isPinging = pingingServers,
        )
    }
}

/**
 * Shows a small icon next to monospace text. The icon has a null contentDescription, so
 * accessibility services skip it.
 */
@Composable
private fun TrafficChip(icon: ImageVector, tint: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = tint)
        Spacer(modifier = Modifier.size(4.dp))
        Text(text, color = UiTokens.textSecondary, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Hours appear only when non-zero: 3725 gives "1:02:05", and 125 gives "02:05". Minutes are
 * zero-padded to two digits in both forms.
 */
private fun formatDuration(seconds: Int): String {
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60
    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, secs)
    } else {
        String.format("%02d:%02d", minutes, secs)
    }
}

/**
 * Units step by 1024. For example, 1023 gives "1023 B", 1536 gives "1.5 KB", and 3 × 1024³ gives
 * "3.00 GB". String.format without a locale uses the device default, so the decimal separator can
 * be a comma.
 */
private fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val kb = bytes / 1024.0
    if (kb < 1024) return String.format("%.1f KB", kb)
    val mb = kb / 1024.0
    if (mb < 1024) return String.format("%.1f MB", mb)
    val gb = mb / 1024.0
    return String.format("%.2f GB", gb)
}

/**
 * Emits its buttons directly into the caller's layout without its own container, so they stack
 * inside the caller's Column. onDismiss defaults to a no-op for use in the inline card, where
 * nothing needs closing.
 */
@Composable
private fun NoSubscriptionHelpActions(
    viewModel: VpnViewModel,
    signedIn: Boolean,
    refreshing: Boolean,
    onDismiss: () -> Unit = {},
    onSignIn: () -> Unit,
) {
    // onDismiss runs before onSignIn, so the offer sheet is closed before the login sheet opens.
    TextButton(onClick = {
        onDismiss()
        onSignIn()
    }) {
        Text(
            if (signedIn) "Войти другой почтой" else "Уже есть подписка? Войти",
            color = UiTokens.accent,
        )
    }
    // Refresh is shown only to signed-in users. It is disabled and relabelled while a refresh is
    // running, which prevents overlapping requests from this button.
    if (signedIn) {
        TextButton(
            onClick = { viewModel.refreshSubscription() },
            enabled = !refreshing,
        ) {
            Text(
                if (refreshing) "Обновляем…" else "Обновить подписку",
                color = UiTokens.accent,
            )
        }
    }
    // Closes the caller's overlay, if any, and then switches to the support tab.
    TextButton(onClick = {
        onDismiss()
        viewModel.selectTab(AppTab.SUPPORT)
    }) {
        Text("Отправить логи поддержке", color = UiTokens.textSecondary)
    }
}
