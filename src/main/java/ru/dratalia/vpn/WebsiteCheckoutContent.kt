/*
 * Prompts the user to repeat their tariff and term choice on the website and opens its checkout
 * URL in the browser.
 */
package ru.dratalia.vpn

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.dratalia.vpn.ui.PrimaryButton
import ru.dratalia.vpn.ui.UiTokens
import ru.dratalia.vpn.ui.openUrl

@Composable
private fun WebsiteCheckoutContent(
    context: Context,
    chosen: CatalogTariff?,
    language: AppLanguage,
    selectedTariff: MutableState<String>,
    months: MutableState<Int>,
) {
    // Reads both states, so this line recomposes when the tariff or months change.
    Text(
        "На сайте выберите: ${selectedTariff.value}, ${months.value} мес.",
        color = UiTokens.textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
    Text(
        "Откроется браузер: оплата проходит на сайте vpnservice.example. Укажите ту же почту, " +
            "с которой вошли в приложение, — иначе подписка не появится здесь.",
        color = UiTokens.textTertiary,
        fontSize = 12.sp,
    )
    PrimaryButton(
        text = "Оформить на сайте",
        onClick = remember(context, chosen, language) {
            { openUrl(context, tariffCheckoutUrl(chosen?.id.orEmpty(), months.value, language.code)) }
        },
    )
}
