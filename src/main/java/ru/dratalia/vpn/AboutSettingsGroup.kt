/*
 * Builds the about part of the settings screen as four SettingsRow entries with a divider between
 * each pair. The first three rows copy a value from VpnViewModel to the clipboard through the
 * given Context, then ask the view model to show a confirmation toast. The analytics row toggles
 * the caller-owned MutableState and mirrors the result into the view model.
 */
package ru.dratalia.vpn

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.dratalia.vpn.ui.SettingsDivider
import ru.dratalia.vpn.ui.SettingsRow

// Rows for the device/client IDs, diagnostics copy and the analytics toggle.
@Composable
internal fun ColumnScope.AboutSettingsGroup(
    viewModel: VpnViewModel,
    context: Context,
    appVersion: String,
    analyticsEnabled: MutableState<Boolean>,
) {
    // Displays the short form of the ID but copies the full deviceId, so the clipboard can hold
    // more than the row shows.
    SettingsRow(
        title = "ID устройства",
        icon = Icons.Filled.PhoneAndroid,
        value = viewModel.deviceIdShort,
        onClick = {
            context.copyToClipboard(viewModel.deviceId)
            viewModel.showToast("ID скопирован")
        }
    )
    SettingsDivider()
    SettingsRow(
        title = "ID клиента",
        icon = Icons.Filled.Person,
        value = viewModel.clientIdShort,
        onClick = {
            context.copyToClipboard(viewModel.clientId)
            viewModel.showToast("Client ID скопирован")
        }
    )
    SettingsDivider()
    // The diagnostics text is built by the view model from the app version that the caller passes
    // in.
    SettingsRow(
        title = "Скопировать диагностику",
        icon = Icons.Filled.ContentCopy,
        showChevron = false,
        onClick = {
            context.copyToClipboard(viewModel.diagnosticsText(appVersion))
            viewModel.showToast("Диагностика скопирована. Отправьте её в поддержку")
        }
    )
    SettingsDivider()
    // The state is flipped first and the new value is then written to viewModel.analyticsEnabled,
    // so both hold the same value. The label reads the MutableState, so it updates on
    // recomposition.
    SettingsRow(
        title = "Аналитика",
        icon = Icons.Filled.BarChart,
        value = if (analyticsEnabled.value) "Вкл" else "Выкл",
        showChevron = false,
        onClick = {
            analyticsEnabled.value = !analyticsEnabled.value
            viewModel.analyticsEnabled = analyticsEnabled.value
        }
    )
}
