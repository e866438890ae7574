/*
 * Checks the app shell: back from a tab returns home, the Kazakh UI text, the update notice that
 * install() normally snoozes, and a payment return link for an unpaid checkout.
 */
package ru.dratalia.vpn

import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.dratalia.vpn.core.api.RealApiClient
import ru.dratalia.vpn.core.model.PayMethod
import kotlinx.coroutines.runBlocking

class ShellTest : ScreenTest() {
    @Test fun tabSwitchAndBackToHome() {
        launch()
        tap("Режим")
        see("Как работает VPN")
        pressBack()
        see("Не подключено")
        gone("Как работает VPN")
    }

    @Test fun kazakhShowsTheShellTranslated() {
        prefs.edit().putString("app_language", "kk").commit()
        launch()
        see("Басты бет")
        see("Қосылмаған")
    }

    @Test fun updateFromTheManifestIsSnoozedByLater() {
        prefs.edit().remove("update_snoozed_code").commit()
        launch()
        see("Вышла версия VulPiNe 1.2.4", substring = true)
        tap("Позже")
        gone("Доступно обновление")
        assertEquals(19, prefs.getInt("update_snoozed_code", 0))
    }

    @Test fun unpaidPaymentLinkSaysStillProcessing() {
        val token = signIn()
        val payment = runBlocking { RealApiClient({ token }).checkout("3m", PayMethod.CARD, "client-1", "d-1", autoRenew = false) }
        // The checkout is created but never paid in the stub, so opening its return link reports
        // the payment as still processing.
        launch(url = "proon://payment/return?payment_id=${payment.paymentId}")
        see("Оплата ещё обрабатывается…")
    }
}
