/*
 * Runs the first launch through the real UI. launch(shell = false) leaves the privacy notice and
 * onboarding unmarked, so the app opens on the notice. One test accepts the notice and skips
 * onboarding to reach the home tab; the other switches the notice to English.
 */
package ru.dratalia.vpn

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import org.junit.Test

class FirstRunTest : ScreenTest() {
    @Test fun splashNoticeOnboardingThenShell() {
        launch(shell = false)
        // The confirm button stays disabled until the acknowledgement checkbox is tapped.
        see("Подтвердить и продолжить").assertIsNotEnabled()
        tap("Я прочитал(а) уведомление и подтверждаю, что ознакомился(ась) с Политикой конфиденциальности.")
        tap("Подтвердить и продолжить")
        tap("Пропустить")
        see("Главная")
        see("Не подключено")
    }

    @Test fun languageChipSwitchesTextsToEnglish() {
        launch(shell = false)
        see("Подтвердить и продолжить")
        tap(hasContentDescription("English"))
        see("Confirm and continue")
        see("How ProON uses data")
        see("Website and API security logs are rotated automatically and do not contain sites visited through the VPN.")
    }
}
