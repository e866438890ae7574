package ru.dratalia.vpn

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : ScreenTest() {
    @Test fun emailSignInWithTheMailedCode() {
        // A nanoTime suffix gives each run a fresh address, so the stub holds no earlier code or
        // account for it.
        val email = "new${System.nanoTime()}@mail.example"
        launch()
        tap("Уже есть подписка? Войти")
        see(hasSetTextAction() and hasText("Email")).performTextInput(email)
        tap("Получить код")
        see("Код отправлен. Проверьте входящие и папку «Спам».")
        val code = stub.codes.getValue(email).code
        val field = see(hasSetTextAction() and hasText("6-значный код"))
        // Types a code that cannot match the mailed one: if the stub happened to issue 000000,
        // 111111 is typed instead.
        field.performTextInput(if (code == "000000") "111111" else "000000")
        tap("Подтвердить")
        see("Неверный код. Проверьте цифры из письма или запросите новый код.")
        field.performTextClearance()
        field.performTextInput(code)
        tap("Подтвердить")
        see("Вход выполнен")
        see("Войти другой почтой")
    }

    @Test fun connectWithoutSubscriptionOpensTheOffer() {
        launch()
        tap("Подключить")
        see("Подписка VulPiNe")
    }

    @Test fun locationPickerSearchesAndSelects() {
        // paid = true sets the stub account's expiry 30 days ahead before the app starts.
        signIn(paid = true)
        launch()
        tap("Автоматический выбор")
        see("🇩🇪 Берлин")
        see(hasSetTextAction() and hasText("Найти сервер")).performTextInput("амст")
        gone("🇩🇪 Берлин")
        // Searching amst leaves one match, so the counter reads 1 сервер and Berlin drops out of
        // the list.
        see("1 сервер")
        tap("🇳🇱 Амстердам")
        gone("Найти сервер")
        see("Сервер:", substring = true)
    }

    @Test fun paymentSheetLoadsTheCatalogAndOpensTheShop() {
        signIn()
        launch()
        tap("Выбрать тариф")
        tap("Профи")
        tap("3 мес.")
        tap("Оформить на сайте")
        // Robolectric records the started activity instead of running it. Its data must carry the
        // chosen tariff, the period in months and the Russian UI language.
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals("https://vpn-shop.example/?tariff=profi&period=3&lang=ru#checkout", started.dataString)
    }
}
