/*
 * Root composable that reads the view model's state flows, provides the interface language and
 * theme, and then shows exactly one full-screen step based on phase and privacy acknowledgement:
 * splash, privacy notice, onboarding, or the tabbed main shell. A pending app update opens a
 * dialog over any step except the splash and the privacy notice. The main shell shows only the
 * selected tab's screen, a bottom tab bar whose taps go back to the view model, and a toast pill
 * while a message is set. System bar colours and icon contrast are reapplied from the theme tokens
 * after every successful composition.
 */
package ru.dratalia.vpn

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AltRoute
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.AppTab
import ru.dratalia.vpn.core.util.AppUpdate
import ru.dratalia.vpn.ui.DrataLiaTheme
import ru.dratalia.vpn.ui.UiTokens

@Composable
fun DrataLiaRoot(viewModel: VpnViewModel) {
    // Each collectAsState subscribes to a view model flow, so a new value from any of them
    // recomposes the whole root.
    val phase by viewModel.phase.collectAsState(); val selectedTab by viewModel.selectedTab.collectAsState(); val toast by viewModel.toastMessage.collectAsState(); val appearance by viewModel.appearance.collectAsState(); val language by viewModel.language.collectAsState(); val privacyAcknowledged by viewModel.privacyAcknowledged.collectAsState()
    // Язык интерфейса передаётся всему дереву через LocalAppLanguage.
    CompositionLocalProvider(LocalAppLanguage provides language) {
    DrataLiaTheme(appearance = appearance) {
        SyncSystemBars()
        // Порядок экранов: заставка, уведомление о приватности, онбординг, основной шелл.
        when {
            // Branch order matters: the splash wins even before privacy is acknowledged, and the
            // privacy check comes before the ONBOARDING test, so phase ONBOARDING with
            // privacyAcknowledged false shows PrivacyNoticeScreen.
            phase == AppPhase.SPLASH -> SplashScreen(viewModel)
            !privacyAcknowledged -> PrivacyNoticeScreen(viewModel)
            phase == AppPhase.ONBOARDING -> OnboardingScreen(viewModel)
            else -> MainShell(viewModel = viewModel, selectedTab = selectedTab, toast = toast)
        }
        // Поверх контента — диалог обновления, если оно есть.
        // Не показываем поверх сплэша и шторки приватности.
        val appUpdate by viewModel.appUpdate.collectAsState()
        // takeUnless yields null during the splash or the privacy notice, which skips the dialog
        // without touching the stored update, so it appears once those screens are gone, for as
        // long as the view model still holds it.
        appUpdate
            ?.takeUnless { phase == AppPhase.SPLASH || !privacyAcknowledged }
            ?.let { u ->
                AppUpdateDialog(update = u, onDismiss = { viewModel.dismissAppUpdate() })
            }
    }
    } // CompositionLocalProvider LocalAppLanguage
}

@Composable
private fun AppUpdateDialog(update: AppUpdate, onDismiss: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    val version = update.version
    val required = update.required
    // The placeholder is replaced after translation, so every translation must keep the literal
    // %1; each occurrence receives the version string.
    val body = translated("Вышла версия VulPiNe %1 с исправлениями. Скачается файл установки — откройте его и подтвердите установку. Вход и настройки сохранятся.").replace("%1", version)
    val bgElevated = UiTokens.bgElevated; val textPrimary = UiTokens.textPrimary; val textSecondary = UiTokens.textSecondary
    // A required update only adds the outdated-version warning to the text; the dialog can still
    // be dismissed with the Later button or by tapping outside it. Any failure from openUri is
    // swallowed by runCatching, and onDismiss runs whether or not the link opened.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { runCatching { uriHandler.openUri(update.url) }; onDismiss() }) { Text(translated("Скачать обновление")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(translated("Позже")) } },
        title = { Text(translated("Доступно обновление")) },
        text = { Text(if (required) translated("Ваша версия устарела: подключение может не работать.") + "\n\n" + body else body) },
        containerColor = bgElevated, titleContentColor = textPrimary, textContentColor = textSecondary,
    )
}

/**
 * Красит системные бары (строка статуса сверху, навигация снизу) в цвета фона темы
 * и выставляет светлые или тёмные значки по активной теме (light/dark).
 */
@Composable
private fun SyncSystemBars() {
    val view = LocalView.current
    val bg = UiTokens.bg; val bgElevated = UiTokens.bgElevated; val dark = UiTokens.isDark
    SideEffect {
        // In edit mode, as in the layout preview, there is no real window to change.
        if (view.isInEditMode) return@SideEffect
        // If the view's context is not an Activity, the cast gives null and the effect quietly
        // does nothing.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        window.statusBarColor = bg.toArgb()
        window.navigationBarColor = bgElevated.toArgb()
        val controller = WindowCompat.getInsetsController(window, view)
        // A light appearance means dark icons, so a dark theme gets light icons on both bars.
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
    }
}

/**
 * Shows the selected tab's screen above the tab bar, so only the active tab's state lives in the
 * composition and switching tabs disposes the previous screen. Back on any tab other than HOME
 * switches to HOME; on HOME the handler is disabled and Back falls through to the system.
 */
@Composable
private fun MainShell(viewModel: VpnViewModel, selectedTab: AppTab, toast: String?) {
    // Системная «Назад» не выкидывает из приложения: с любой вкладки → на «Главную»; на «Главной» — обычная «Назад».
    BackHandler(enabled = selectedTab != AppTab.HOME) { viewModel.selectTab(AppTab.HOME) }
    val bg = UiTokens.bg
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = bg,
        bottomBar = { DrataLiaTabBar(tab = selectedTab, onSelect = { viewModel.selectTab(it) }) },
    ) { padding ->
        // Только активная вкладка находится в композиции.
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (selectedTab) {
                AppTab.HOME -> HomeScreen(viewModel)
                AppTab.MODE -> ModeScreen(viewModel)
                AppTab.SUPPORT -> SupportScreen(viewModel)
                AppTab.SETTINGS -> SettingsScreen(viewModel)
            }
            // The toast sits at the bottom centre of the padded content box, just above the tab
            // bar, and disappears when the message becomes null.
            toast?.let { Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { ToastPill(it) } }
        }
    }
}

/** Таббар с пилюлевым индикатором активного таба (подсветка сзади иконки+текста). */
@Composable
private fun DrataLiaTabBar(tab: AppTab, onSelect: (AppTab) -> Unit) {
    val accentSoft = UiTokens.accentSoft; val accent = UiTokens.accent; val muted = UiTokens.textTertiary; val bgElevated = UiTokens.bgElevated
    Column(Modifier.fillMaxWidth().background(bgElevated).navigationBarsPadding()) {
        // Hairline divider between the content and the tab bar: 0.5 dp of white at 6% opacity.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color.White.copy(alpha = 0.06f)))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The declaration order of AppTab sets the left-to-right order, and weight(1f) gives
            // every tab an equal share of the row.
            AppTab.entries.forEach { t ->
                val selected = tab == t
                val icon = tabIcon(t)
                // The when is used as an expression, so adding an AppTab value without a label
                // fails to compile.
                val label = translated(when (t) { AppTab.HOME -> "Главная"; AppTab.MODE -> "Режим"; AppTab.SUPPORT -> "Поддержка"; AppTab.SETTINGS -> "Настройки" })
                val tint = if (selected) accent else muted
                Column(
                    Modifier
                        .weight(1f)
                        .background(if (selected) accentSoft else Color.Transparent, RoundedCornerShape(50))
                        .selectable(selected, role = Role.Tab) { onSelect(t) }
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon has no content description because the label below already names
                    // the tab.
                    Icon(icon, null, Modifier.size(20.dp), tint = tint)
                    Spacer(Modifier.height(4.dp))
                    Text(label, color = tint, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

/**
 * Exhaustive over AppTab, like the label mapping, so a new tab needs an icon here too.
 */
private fun tabIcon(tab: AppTab): ImageVector = when (tab) {
    AppTab.HOME -> Icons.Filled.Home
    AppTab.MODE -> Icons.Filled.AltRoute
    AppTab.SUPPORT -> Icons.Filled.Headphones
    AppTab.SETTINGS -> Icons.Filled.Settings
}

@Composable
private fun ToastPill(messageText: String) {
    // White text on the accent colour, padded into a pill shape the same way as the tab highlight.
    val accent = UiTokens.accent
    Text(
        text = messageText,
        modifier = Modifier
            .background(accent, RoundedCornerShape(50))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = Color.White,
        fontWeight = FontWeight.Medium,
    )
}
