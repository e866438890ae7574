/*
 * Renders the account block of a settings column in one of three layouts, chosen from whether a
 * user profile is loaded and whether the account is still being restored. Rows mostly act by
 * setting caller-owned MutableState flags, which the caller uses to open its dialogs and sheets. A
 * few rows call the view model directly instead. The caller's busy flags keep an action from being
 * started twice and swap the row title for a progress label.
 */
package ru.dratalia.vpn

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.ui.SettingsDivider
import ru.dratalia.vpn.ui.SettingsRow

@Composable
internal fun ColumnScope.AccountSettingsGroup(
    showPay: MutableState<Boolean>,
    user: UserProfile?,
    autoRenewOn: Boolean,
    viewModel: VpnViewModel,
    confirmCancelAutoRenew: MutableState<Boolean>,
    autoRenewBusy: Boolean,
    accountRestoring: Boolean,
    deviceLoginWaiting: Boolean,
    tokenDialogOpen: MutableState<Boolean>,
    refreshingSubscription: Boolean,
    context: Context,
    showDevices: MutableState<Boolean>,
    showTvScanner: MutableState<Boolean>,
    showLogoutConfirm: MutableState<Boolean>
) {
    // Branch order matters. Both of the first two cases match a null user, so restoring is checked
    // first; this keeps the sign-in prompt hidden while a saved account is still loading.
    when {
        user == null && accountRestoring -> {
            SettingsRow(
                title = "Загружаем аккаунт…",
                icon = Icons.Filled.VerifiedUser,
                showChevron = false,
            )
        }

        // Signed-out layout. The first row and the email row set the same tokenDialogOpen flag;
        // only the first row's title changes, and only while deviceLoginWaiting is true.
        user == null -> {
            SettingsRow(
                title = if (deviceLoginWaiting) {
                    "Ожидаем вход…"
                } else {
                    "Войти или зарегистрироваться"
                },
                icon = Icons.Filled.VerifiedUser,
                onClick = { tokenDialogOpen.value = true },
            )
            // The cancel row appears only while a device login is pending.
            if (deviceLoginWaiting) {
                SettingsDivider()
                SettingsRow(
                    title = "Отменить ожидание",
                    icon = Icons.Filled.Person,
                    onClick = { viewModel.cancelDeviceLogin() },
                )
            }
            SettingsDivider()
            SettingsRow(
                title = "Войти по email",
                icon = Icons.Filled.Key,
                onClick = { tokenDialogOpen.value = true },
            )
            SettingsDivider()
            SettingsRow(
                title = "Тарифы VulPiNe",
                icon = Icons.Filled.CreditCard,
                onClick = { showPay.value = true },
            )
        }

        else -> {
            // In this branch user is smart-cast to non-null. The title and the expiry date come
            // from separate view model properties. When there is no expiry, the value reads "до —"
            // rather than being omitted.
            SettingsRow(
                title = if (viewModel.hasActiveDrataLiaSubscription) "Подписка активна" else "Нет активной подписки",
                icon = Icons.Filled.CheckCircle,
                value = "до ${viewModel.subscriptionExpiryForDisplay?.let { DisplayDates.date(it, LocalAppLanguage.current) } ?: "—"}",
                showChevron = false,
            )
            SettingsDivider()
            SettingsRow(
                title = "Тарифы VulPiNe",
                icon = Icons.Filled.CreditCard,
                onClick = { showPay.value = true },
            )
            SettingsDivider()
            // Taps are ignored while a refresh is running, so repeated taps cannot start
            // overlapping refreshes. The row stays visible and only its title changes.
            SettingsRow(
                title = if (refreshingSubscription) "Обновляем…" else "Обновить подписку",
                icon = Icons.Filled.Refresh,
                showChevron = false,
                onClick = { if (!refreshingSubscription) viewModel.refreshSubscription() },
            )
            SettingsDivider()
            SettingsRow(
                title = "Автопродление",
                icon = Icons.Filled.CreditCard,
                value = if (autoRenewOn) "Вкл" else "Выкл",
                showChevron = false,
            )
            // The disable row appears only when auto-renew is on. It does not cancel anything
            // itself: it raises confirmCancelAutoRenew so the caller can ask for confirmation.
            // While autoRenewBusy is true, taps are ignored.
            if (autoRenewOn) {
                SettingsDivider()
                SettingsRow(
                    title = if (autoRenewBusy) "Отключаем…" else "Отключить автопродление",
                    icon = Icons.Filled.CreditCard,
                    onClick = { if (!autoRenewBusy) confirmCancelAutoRenew.value = true },
                )
            }
            SettingsDivider()
            SettingsRow(
                title = "Скопировать токен",
                icon = Icons.Filled.ContentCopy,
                onClick = {
                    val t = user.subscriptionToken
                    if (!t.isNullOrBlank()) {
                        // This line runs only for a non-null, non-blank token. Otherwise the user
                        // gets a toast instead of an empty clipboard entry.
                        copyToClipboard(context, t)
                        viewModel.showToast("Токен скопирован")
                    } else {
                        viewModel.showToast("Токен недоступен")
                    }
                },
            )
            SettingsDivider()
            // The counter text is built by the view model from the current profile.
            SettingsRow(
                title = "Устройства",
                icon = Icons.Filled.PhoneAndroid,
                value = viewModel.deviceCounterText(user),
                onClick = { showDevices.value = true },
            )
            SettingsDivider()
            SettingsRow(
                title = "Подключить TV",
                icon = Icons.Filled.Tv,
                onClick = { showTvScanner.value = true },
            )
            SettingsDivider()
            // Logout only raises a confirmation flag; the actual sign-out is left to whoever
            // handles showLogoutConfirm.
            SettingsRow(
                title = "Выйти",
                icon = Icons.AutoMirrored.Filled.Logout,
                onClick = { showLogoutConfirm.value = true },
            )
        }
    }
}
