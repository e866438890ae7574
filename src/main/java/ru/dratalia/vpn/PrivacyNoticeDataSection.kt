/*
 * Renders, inside a column, the privacy notice block that lists what data the app sends to its
 * service: a bold heading, a 10 dp gap, then six NoticeRow calls, each pairing a Material icon
 * with one sentence. It holds no state and takes no parameters, so the content is fixed apart from
 * the colors read from UiTokens. As a ColumnScope extension it can only be called from within a
 * Column's content lambda, where the items stack in the order written.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dratalia.vpn.ui.UiTokens

@Composable
fun ColumnScope.PrivacyNoticeDataSection() {
                        Text(
                            "Какие данные передаются сервису",
                            color = UiTokens.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // This gap separates only the heading from the first row; no Spacer is
                        // placed between the rows themselves here.
                        Spacer(Modifier.height(10.dp))
                        NoticeRow(
                            Icons.Filled.Person,
                            "Email, идентификатор аккаунта и пользователя — для одноразового кода, входа и доступа к подписке.",
                        )
                        NoticeRow(
                            Icons.Filled.PhoneAndroid,
                            "Случайный идентификатор установки, имя и модель устройства, ОС, платформа и версия приложения — для привязки устройств и работы сервиса.",
                        )
                        // This row tells the user that card numbers never reach the app because
                        // payment happens on the payment system's side, so the wording must stay
                        // true to the payment flow.
                        NoticeRow(
                            Icons.Filled.ShoppingCart,
                            "Метаданные покупок: тариф, статус подписки и идентификаторы платежа. Номер банковской карты приложение не получает — оплата проходит на стороне платёжной системы.",
                        )
                        // The region row promises that location comes only from the system locale
                        // and time zone, never GPS, so it must match how the region is chosen.
                        NoticeRow(
                            Icons.Filled.Public,
                            "Страна или регион приблизительно определяется по системной локали и часовому поясу для выбора региона. GPS и точная геопозиция не используются.",
                        )
                        NoticeRow(
                            Icons.Filled.Forum,
                            "Сообщения поддержке передаются только когда вы сами их отправляете.",
                        )
                        // The analytics row says this collection can be switched off in Settings,
                        // so the wording depends on that toggle existing.
                        NoticeRow(
                            Icons.Filled.BarChart,
                            "Обезличенная статистика (Google Analytics for Firebase): первый запуск, вход, первое подключение, пробный период и покупки — чтобы оценивать рекламу. Без рекламного идентификатора, email и данных о трафике. Отключается в Настройках.",
                        )
}
