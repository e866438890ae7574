package ru.dratalia.vpn

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import backendstub.Account
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.dratalia.vpn.core.analytics.AppAnalytics
import ru.dratalia.vpn.core.api.RealApiClient
import ru.dratalia.vpn.core.storage.IdentityStorage

class SettingsTest : ScreenTest() {
    private fun openSettings() {
        launch()
        tap("Настройки")
    }

    @Test fun signedOutRowsSignInWithASubscriptionToken() {
        // The account goes straight into the stub's map and is signed in with its subscription
        // token, not an email code. No expiry is set, hence the no-subscription row.
        val account = Account("token${System.nanoTime()}@mail.example").also { stub.accounts[it.email] = it }
        openSettings()
        tap("Войти или зарегистрироваться")
        see(hasSetTextAction() and hasText("Вставить токен")).performTextInput(account.subscriptionToken)
        tap("Войти")
        see("Нет активной подписки")
        see("Скопировать токен")
    }

    @Test fun aRefusedTokenShowsWhyInTheSheet() {
        openSettings()
        tap("Войти или зарегистрироваться")
        see(hasSetTextAction() and hasText("Вставить токен")).performTextInput("not-a-real-token")
        tap("Войти")
        // A token that is not a full UUID is refused, and the reason appears in the sheet itself.
        see("Токен обрезан. Вставьте полную ссылку из бота (весь UUID).")
    }

    @Test fun autoRenewIsCancelledOnlyAfterConfirmation() {
        val email = "renew${System.nanoTime()}@mail.example"
        signIn(email)
        stub.accounts.getValue(email).autoRenew = true
        openSettings()
        tap("Отключить автопродление")
        see("Отключить автопродление?")
        // The dialog alone changes nothing: the stub still has auto-renew on until its Отключить
        // is tapped.
        assertTrue(stub.accounts.getValue(email).autoRenew)
        tap("Отключить")
        see("Автопродление отключено")
        assertFalse(stub.accounts.getValue(email).autoRenew)
    }

    @Test fun devicesSheetListsAndRevokesARegisteredDevice() {
        val token = signIn()
        // Registers a second device through the API with the signed-in token, so the sheet has a
        // row to revoke. Tapping the row removes it on the server, and the empty listDevices
        // result confirms this.
        runBlocking { RealApiClient({ token }).registerDevice(deviceId = "tablet-1", displayName = "Kitchen tablet") }
        openSettings()
        tap("Устройства")
        tap("Kitchen tablet")
        gone("Kitchen tablet")
        assertTrue(runBlocking { RealApiClient({ token }).listDevices() }.isEmpty())
    }

    @Test fun tvPairingClaimsTheScannedSession() {
        signIn()
        // The pairing session is created without an access token, as the TV side. Camera
        // permission is granted before the sheet opens, and the session ID is then typed into its
        // text field.
        val tv = runBlocking { RealApiClient({ null }).createTvPairingSession(deviceId = "tv-1", displayName = "Гостиная TV") }
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        openSettings()
        tap("Подключить TV")
        see(hasSetTextAction()).performTextInput(tv.sessionId)
        tap("OK")
        see("TV «Гостиная TV» привязан")
    }

    @Test fun appearanceAndAnalyticsChoicesPersist() {
        openSettings()
        tap("Светлая")
        see("Тема: Светлая")
        // The chosen theme row carries a check mark in its text.
        see(hasText("Светлая") and hasText("✓"))
        tap("Аналитика")
        see("Выкл")
        assertFalse(AppAnalytics.isEnabled())
    }

    @Test fun logoutReturnsToTheSignedOutRows() {
        signIn()
        openSettings()
        tap("Выйти")
        // The first tap opens a confirmation; the last clickable node labelled Выйти is taken as
        // the confirming button.
        ui.onAllNodes(hasText("Выйти") and hasClickAction()).onLast().performClick()
        see("Войти или зарегистрироваться")
    }

    @Test fun deviceIdIsCopiedToTheClipboard() {
        openSettings()
        tap("ID устройства")
        see("ID скопирован")
        val deviceId = runBlocking { IdentityStorage(context).deviceId.first() }
        // The clipboard must hold exactly the device ID kept in IdentityStorage.
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(deviceId, clip)
    }
}
