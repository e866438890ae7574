/*
 * Builds the settings tab by collecting the view model's state flows and keeping remembered
 * boolean flags that decide which dialog or sheet is open. The flags go to AccountSettingsGroup,
 * whose rows set them, and the block after the scrolling content composes whichever dialogs and
 * sheets currently have their flag set. The token, devices and TV sheets read and change view
 * model state on their own, and their work runs in coroutine scopes through small suspend helpers.
 * ConfirmDialog, the TV scanner and the devices list share one order of steps: close or mark busy
 * first, then run the suspending call.
 */
package ru.dratalia.vpn

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import qrcamera.QrCodeScanner
import ru.dratalia.vpn.core.model.AppearanceMode
import ru.dratalia.vpn.core.model.NativeDevice
import ru.dratalia.vpn.core.model.SubscriptionDevice
import ru.dratalia.vpn.ui.GhostButton
import ru.dratalia.vpn.ui.LanguageChipBar
import ru.dratalia.vpn.ui.PrimaryButton
import ru.dratalia.vpn.ui.SectionCard
import ru.dratalia.vpn.ui.SettingsDivider
import ru.dratalia.vpn.ui.SettingsRow
import ru.dratalia.vpn.ui.SignalBackground
import ru.dratalia.vpn.ui.UiTokens
import ru.dratalia.vpn.ui.openUrl

/**
 * Settings tab: the account section and its dialogs, appearance, language, the Quick Settings tile
 * and the system rows. The dialogs open by the flags held here.
 */
@Composable
fun SettingsScreen(viewModel: VpnViewModel) {
    // Each collectAsState recomposes the screen when its flow emits, so every row below follows
    // the view model without any manual refresh.
    val user by viewModel.user.collectAsState()
    val accountRestoring by viewModel.accountRestoring.collectAsState()
    val deviceLoginWaiting by viewModel.deviceLoginWaiting.collectAsState()
    val refreshingSubscription by viewModel.isRefreshingSubscription.collectAsState()
    val autoRenewOn by viewModel.autoRenewOn.collectAsState()
    val autoRenewBusy by viewModel.autoRenewBusy.collectAsState()
    val appearance by viewModel.appearance.collectAsState()
    val language by viewModel.language.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember keeps these flags only while SettingsScreen stays in composition, so every
    // dialog and sheet starts closed when the screen is composed again.
    val showPay = remember { mutableStateOf(false) }
    val tokenDialogOpen = remember { mutableStateOf(false) }
    val confirmCancelAutoRenew = remember { mutableStateOf(false) }
    val showDevices = remember { mutableStateOf(false) }
    val showTvScanner = remember { mutableStateOf(false) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    // Seeded once from the view model. After that, only AboutSettingsGroup writes it, and it
    // pushes each toggle back to viewModel.analyticsEnabled, so the two stay equal only through
    // that row.
    val analyticsEnabled = remember { mutableStateOf(viewModel.analyticsEnabled) }

    // The auto-renew row reads the server's state, loaded each time a signed-in user shows up.
    LaunchedEffect(user?.userId) {
        if (user != null) viewModel.refreshAutoRenewStatus()
    }

    // The Box layers SignalBackground under the column, so the content scrolls over a fixed
    // background.
    Box(modifier = Modifier.fillMaxSize()) {
        SignalBackground()
        // verticalScroll comes before padding, so the padding belongs to the scrolled content and
        // scrolls with it instead of framing the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            Text(text = "Настройки", color = UiTokens.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)

            SectionLabel("ПОДПИСКА")
            SectionCard {
                AccountSettingsGroup(
                    showPay = showPay,
                    user = user,
                    autoRenewOn = autoRenewOn,
                    viewModel = viewModel,
                    confirmCancelAutoRenew = confirmCancelAutoRenew,
                    autoRenewBusy = autoRenewBusy,
                    accountRestoring = accountRestoring,
                    deviceLoginWaiting = deviceLoginWaiting,
                    tokenDialogOpen = tokenDialogOpen,
                    refreshingSubscription = refreshingSubscription,
                    context = context,
                    showDevices = showDevices,
                    showTvScanner = showTvScanner,
                    showLogoutConfirm = showLogoutConfirm,
                )
            }

            SectionLabel("ОФОРМЛЕНИЕ")
            SectionCard {
                // The three modes render in list order. A divider goes before every row except the
                // first, so three rows get two dividers, and only the row equal to the current
                // appearance shows the check mark.
                listOf(
                    AppearanceMode.AUTO to Icons.Filled.BrightnessAuto,
                    AppearanceMode.LIGHT to Icons.Filled.LightMode,
                    AppearanceMode.DARK to Icons.Filled.DarkMode,
                ).forEachIndexed { index, (mode, icon) ->
                    if (index > 0) SettingsDivider()
                    SettingsRow(
                        title = mode.title,
                        icon = icon,
                        value = if (appearance == mode) "✓" else null,
                        showChevron = false,
                        onClick = { viewModel.setAppearance(mode) },
                    )
                }
            }

            SectionLabel("ЯЗЫК")
            SectionCard {
                Text(text = "Язык приложения", color = UiTokens.textPrimary, fontSize = 15.sp)
                Spacer(modifier = Modifier.height(10.dp))
                // The chip bar shows whatever the language flow last emitted, so a selection
                // appears only after setLanguage changes that flow.
                LanguageChipBar(selected = language, onSelect = { viewModel.setLanguage(it) })
            }

            SectionLabel("ДОПОЛНИТЕЛЬНО")
            SectionCard {
                // The context is handed over as is; what the request shows is up to
                // QuickSettingsTileInstaller.
                SettingsRow(
                    title = "Добавить в быстрые настройки",
                    icon = Icons.Filled.AddCircle,
                    onClick = { QuickSettingsTileInstaller.request(context) },
                )
            }

            SectionLabel("О ПРИЛОЖЕНИИ")
            SectionCard {
                // The version comes from BuildConfig at build time and is placed into the
                // diagnostics text when that row is tapped.
                AboutSettingsGroup(
                    viewModel = viewModel,
                    context = context,
                    appVersion = BuildConfig.VERSION_NAME,
                    analyticsEnabled = analyticsEnabled,
                )
            }
        }
    }

    // These are composed after the Box, so they draw above the settings content. Each flag is
    // independent, and each onDismiss clears only its own flag.
    if (showPay.value) {
        PaymentDialog(viewModel, onDismiss = { showPay.value = false })
    }
    if (tokenDialogOpen.value) {
        TokenLoginSheet(viewModel, onDismiss = { tokenDialogOpen.value = false })
    }
    if (confirmCancelAutoRenew.value) {
        // The cancellation runs in the screen's scope rather than the dialog's, because
        // ConfirmDialog closes itself before calling onConfirm. The call therefore keeps running
        // after the dialog leaves, until SettingsScreen itself leaves composition.
        ConfirmDialog(
            title = "Отключить автопродление?",
            body = "Доступ сохранится до конца оплаченного периода. Дальше списаний не будет.",
            confirm = "Отключить",
            onConfirm = { scope.launch { cancelAutoRenewSession(viewModel) } },
            onDismiss = { confirmCancelAutoRenew.value = false },
        )
    }
    if (showDevices.value) {
        DevicesSheet(viewModel, onDismiss = { showDevices.value = false })
    }
    if (showTvScanner.value) {
        // The screen's scope is passed in so the pairing claim survives the sheet, which closes as
        // soon as a code is scanned.
        TvPairingSheet(viewModel, scope, onDismiss = { showTvScanner.value = false })
    }
    if (showLogoutConfirm.value) {
        // A null body makes ConfirmDialog omit the text area, so logout asks with a title and two
        // buttons only.
        ConfirmDialog(
            title = "Выйти",
            body = null,
            confirm = "Выйти",
            onConfirm = { viewModel.logout() },
            onDismiss = { showLogoutConfirm.value = false },
        )
    }
}

@Composable
private fun SectionLabel(text: String) {
    // Labels share one style and spacing; the top padding of 22.dp separates each section from the
    // card above it.
    Text(
        text = text,
        color = UiTokens.textTertiary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.6.sp,
        modifier = Modifier.padding(top = 22.dp, bottom = 10.dp),
    )
}

/** Closes first, then runs the action, so a confirmed action never leaves the dialog open. */
@Composable
private fun ConfirmDialog(title: String, body: String?, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // body?.let wraps a non-null body in a composable lambda and yields null otherwise, which
    // tells AlertDialog to leave out its text slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = body?.let { { Text(it) } },
        containerColor = UiTokens.bgElevated, titleContentColor = UiTokens.textPrimary, textContentColor = UiTokens.textSecondary,
    )
}

/**
 * Sign-in by a subscription token, on the website (the deep link proon://auth/done finishes it),
 * or by an e-mail code.
 */
@Composable
private fun TokenLoginSheet(viewModel: VpnViewModel, onDismiss: () -> Unit) {
    // busy, error and token live only inside this sheet, so they reset each time the sheet opens.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var token by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showEmailLogin by remember { mutableStateOf(false) }
    // The email sheet replaces this one, and the early return skips this ModalBottomSheet
    // entirely. Dismissing the email sheet comes back here, while its success closes the whole
    // sign-in flow through onDismiss.
    if (showEmailLogin) {
        EmailLoginSheet(viewModel, onDismiss = { showEmailLogin = false }, onSuccess = onDismiss)
        return
    }
    // Taps outside and swipe-down are ignored while busy, so the sheet cannot close in the middle
    // of a login or device-login request.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = UiTokens.bgElevated,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Вход по токену", color = UiTokens.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Войдите через Telegram на сайте — подписка подтянется в приложение. Или вставьте токен.", color = UiTokens.textSecondary)
            // Each edit clears the last error, so a message from a failed attempt does not stay
            // under a changed token.
            OutlinedTextField(
                value = token,
                onValueChange = { token = it; error = null },
                label = { Text("Вставить токен") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            error?.let { Text(it, color = UiTokens.danger) }
            // Enabled only when no request runs and the field holds a non-space character;
            // surrounding whitespace is trimmed before login.
            PrimaryButton(
                text = if (busy) "Вход…" else "Войти",
                enabled = !busy && token.isNotBlank(),
                onClick = {
                    busy = true
                    scope.launch {
                        viewModel.loginWithToken(token.trim())
                        busy = false
                        // Success is read from the view model after loginWithToken returns. A
                        // non-null user closes the sheet; otherwise lastError is shown, and when
                        // that is null no message appears.
                        if (viewModel.user.value != null) onDismiss() else error = viewModel.lastError.value
                    }
                },
            )
            // startDeviceLogin gives a URL or null. The sheet closes only when a URL came back and
            // openUrl reports that it opened, so in any other case the user stays here.
            GhostButton(
                text = "Откройте сайт, войдите через Telegram, затем вернитесь сюда.",
                onClick = {
                    busy = true
                    scope.launch {
                        val url = viewModel.startDeviceLogin()
                        busy = false
                        if (url != null && openUrl(context, url)) onDismiss()
                    }
                },
            )
            // This only flips the local flag; the next composition swaps in EmailLoginSheet
            // through the early return above.
            GhostButton(text = "Войти по email", onClick = { showEmailLogin = true })
        }
    }
}

/** The account's devices: the subscription's native list when the feed serves one, else the registry slots. */
@Composable
private fun DevicesSheet(viewModel: VpnViewModel, onDismiss: () -> Unit) {
    // loading is true only during the native-device refresh; it hides the empty message until that
    // first load has finished.
    val loading = remember { mutableStateOf(false) }
    val unbindingRef = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Runs once each time the sheet enters composition. refreshDevices is called first, then the
    // native refresh runs with the loading flag raised around it.
    LaunchedEffect(Unit) {
        viewModel.refreshDevices()
        refreshDevicesWithLoading(viewModel, loading)
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = UiTokens.bgElevated,
    ) {
        // Collected inside the sheet, whose content is composed in its own window.
        val nativeMode by viewModel.nativeDevicesMode.collectAsState()
        val nativeDevices by viewModel.nativeDevices.collectAsState()
        val nativeError by viewModel.nativeDevicesError.collectAsState()
        val devices by viewModel.devices.collectAsState()
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Устройства", color = UiTokens.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // nativeMode picks the source. Native devices can be unbound and show a busy state,
            // while registry slots are revoked and never show as busy.
            if (nativeMode) {
                Text("Это те же устройства, что на странице подписки, в кабинете и в боте.", color = UiTokens.textSecondary, fontSize = 13.sp)
                nativeError?.let { Text(it, color = UiTokens.textSecondary, fontSize = 13.sp) }
                // A null feed counts as no devices. The empty message waits for loading to end so
                // it does not flash before the first result arrives.
                val list = nativeDevices?.devices.orEmpty()
                if (list.isEmpty() && !loading.value) EmptyDevices()
                // Only one ref is tracked, so during an unbind exactly the row with that ref is
                // busy, and clicks on it are ignored until the ref resets to null.
                DeviceRows(list.map { device ->
                    DeviceRowModel(
                        title = if (device.current) "Это устройство" else "Устройство",
                        busy = unbindingRef.value == device.ref,
                        onRemove = { scope.launch { unbindNativeDeviceWithRef(device, viewModel, unbindingRef) } },
                    )
                }, removeLabel = "Отвязать")
            } else {
                // Unlike the native branch, the empty message here does not wait for loading; it
                // shows whenever the registry list is empty.
                if (devices.isEmpty()) EmptyDevices()
                DeviceRows(devices.map { device ->
                    DeviceRowModel(
                        title = device.title,
                        busy = false,
                        onRemove = { scope.launch { revokeSubscriptionDevice({ viewModel.revokeDeviceAsync(it) }, device) } },
                    )
                }, removeLabel = "Отвязать")
            }
        }
    }
}

/**
 * The shape shared by both device lists, so DeviceRows draws native devices and registry slots the
 * same way.
 */
private class DeviceRowModel(val title: String, val busy: Boolean, val onRemove: () -> Unit)

@Composable
private fun EmptyDevices() {
    Text("Пока нет зарегистрированных устройств.", color = UiTokens.textSecondary, fontSize = 14.sp)
}

/**
 * Every row shows the same translated removeLabel as its value. A busy row swallows the tap, so a
 * second remove cannot start for a device that is already unbinding.
 */
@Composable
private fun ColumnScope.DeviceRows(rows: List<DeviceRowModel>, removeLabel: String) {
    SectionCard {
        rows.forEachIndexed { index, row ->
            if (index > 0) SettingsDivider()
            SettingsRow(
                title = row.title,
                icon = Icons.Filled.PhoneAndroid,
                value = translated(removeLabel),
                showChevron = false,
                onClick = { if (!row.busy) row.onRemove() },
            )
        }
    }
}

/** Pairs a TV by the QR code on its screen; the camera needs its permission first. The claim runs in [scope], past the dialog. */
@Composable
private fun TvPairingSheet(viewModel: VpnViewModel, scope: CoroutineScope, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The permission is checked once when the sheet opens; after that only the launcher's result
    // changes granted.
    var granted by remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    var requesting by remember { mutableStateOf(false) }
    // The result sets granted and clears requesting, so a denial brings the button back for
    // another try.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        requesting = false
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = UiTokens.bgElevated,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Подключить TV", color = UiTokens.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (granted) {
                Text("Держите телефон вертикально и наведите на QR-код на экране TV")
                // Closes the sheet before launching the claim, and launches it in the passed-in
                // scope. A scope tied to this sheet would be cancelled once the sheet leaves
                // composition.
                QrCodeScanner(onScanned = { payload ->
                    onDismiss()
                    scope.launch { claimTvPairing(viewModel, payload) }
                })
            } else {
                Text(if (requesting) "Запрос доступа к камере…" else "Нужен доступ к камере, чтобы сканировать QR с TV")
                // Disabled while a request is pending, so tapping again cannot launch a second
                // permission prompt.
                PrimaryButton(
                    text = "Разрешить камеру",
                    enabled = !requesting,
                    onClick = {
                        requesting = true
                        permission.launch(Manifest.permission.CAMERA)
                    },
                )
            }
        }
    }
}

/**
 * Launched from the auto-renew confirmation in the screen's scope, after the dialog has already
 * closed.
 */
private suspend fun cancelAutoRenewSession(viewModel: VpnViewModel) {
    // Suspends the caller until the view model's cancellation call returns.
    viewModel.cancelAutoRenew()
}

/**
 * Called from the devices sheet's LaunchedEffect; DevicesSheet reads the flag to decide whether
 * the empty message may show.
 */
private suspend fun refreshDevicesWithLoading(
    viewModel: VpnViewModel,
    loading: MutableState<Boolean>,
) {
    // Raised before the suspending refresh so progress shows while it runs.
    loading.value = true
    viewModel.refreshNativeDevices()
    loading.value = false
}

/**
 * Launched per row tap in the devices sheet's scope; the ref set here is what marks that row busy
 * in DeviceRows.
 */
private suspend fun unbindNativeDeviceWithRef(
    device: NativeDevice,
    viewModel: VpnViewModel,
    unbindingRef: MutableState<String?>,
) {
    // Records which device ref is unbinding; reset to null once done.
    unbindingRef.value = device.ref
    viewModel.unbindNativeDevice(device)
    unbindingRef.value = null
}

/**
 * Takes the revoke action as a parameter, so this helper needs only the suspend callback and the
 * device, not the view model.
 */
private suspend fun revokeSubscriptionDevice(
    onRevoke: suspend (String) -> Unit,
    device: SubscriptionDevice,
) {
    // The revoke callback receives only the device's registry slot id.
    onRevoke(device.registrySlotId)
}

/**
 * Launched from the TV scanner's result in the screen's scope, after the pairing sheet has closed.
 */
private suspend fun claimTvPairing(viewModel: VpnViewModel, payload: String) {
    // Passes the pairing payload string to the view model unchanged.
    viewModel.claimTvPairingSession(payload)
}
