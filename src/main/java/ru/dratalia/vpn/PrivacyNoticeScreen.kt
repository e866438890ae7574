/*
 * Shows the privacy notice as a full-screen form and lets the user continue only after ticking an
 * acknowledgment box, at which point the button calls viewModel.acknowledgePrivacyNotice(). The
 * screen is split vertically into three parts: a top bar with the language chips, a scrolling
 * middle holding three SectionCards, and a footer that stays at the bottom with the checkbox and
 * button. The language value comes from the view model's flow, and chip taps go back through
 * viewModel.setLanguage, so the view model owns that value. The tick is local saveable state that
 * only enables the button.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dratalia.vpn.ui.LanguageChipBar
import ru.dratalia.vpn.ui.PrimaryButton
import ru.dratalia.vpn.ui.SectionCard
import ru.dratalia.vpn.ui.SignalBackground
import ru.dratalia.vpn.ui.UiTokens
import ru.dratalia.vpn.ui.openUrl

@Composable
fun PrivacyNoticeScreen(viewModel: VpnViewModel) {
    // The context is read here during composition because the clickable lambda below runs later,
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // collectAsState recomposes the screen on every new language value, so the selected chip
    // reflects what setLanguage stored rather than a local copy.
    val language by viewModel.language.collectAsState()
    // rememberSaveable keeps the tick across rotation and activity recreation. It starts false, so
    // a fresh entry to this screen always begins with the button disabled.
    var accepted by rememberSaveable { mutableStateOf(false) }

    // Children of a Box draw in order, so SignalBackground sits beneath the Column that follows
    // it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SignalBackground()
        // Only the top system inset is applied here; the bottom inset is added inside the footer
        // so its background reaches under the navigation bar.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LanguageChipBar(
                    selected = language,
                    onSelect = { viewModel.setLanguage(it) }
                )
                // The weighted spacer takes all free width, pushing the label to the right edge
                // whatever width the chip bar needs.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "Конфиденциальность",
                    color = UiTokens.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // weight(1f) gives this column only the height left after the top row and the footer,
            // so the footer stays on screen however long the notice is. Because verticalScroll
            // comes before padding in the modifier chain, the padding scrolls along with the
            // content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .background(UiTokens.accentSoft, RoundedCornerShape(18.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // A null contentDescription marks the icon as decorative, so screen
                        // readers skip it.
                        Icon(
                            imageVector = Icons.Filled.PanTool,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = UiTokens.accent
                        )
                    }
                    Text(
                        text = "Как ProON использует данные",
                        color = UiTokens.textPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = "Перед использованием приложения и VPN ознакомьтесь с этим уведомлением.",
                        color = UiTokens.textSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // This card and the next read their text through stringResource, while the header
                // above and the third card give their text inline.
                SectionCard {
                    Text(
                        text = stringResource(R.string.privacy_notice_collect_header),
                        color = UiTokens.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = stringResource(R.string.privacy_notice_collect_subtitle),
                        color = UiTokens.textSecondary,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Each NoticeRow pairs one icon with one resource string. The rows stack in
                    // call order, and each adds its own 8dp bottom gap.
                    NoticeRow(
                        Icons.Filled.Key,
                        stringResource(R.string.privacy_notice_collect_row_one)
                    )
                    NoticeRow(
                        Icons.Filled.CreditCard,
                        stringResource(R.string.privacy_notice_collect_row_two)
                    )
                    NoticeRow(
                        Icons.Filled.Mail,
                        stringResource(R.string.privacy_notice_collect_row_three)
                    )
                    Text(
                        text = stringResource(R.string.privacy_notice_collect_warning),
                        color = UiTokens.textTertiary,
                        fontSize = 12.sp
                    )
                }

                // The second card has the same shape as the first: a bold header, a subtitle, an
                // 8dp gap and three icon rows, but it has no closing warning line.
                SectionCard {
                    Text(
                        text = stringResource(R.string.privacy_notice_logs_header),
                        color = UiTokens.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = stringResource(R.string.privacy_notice_logs_subtitle),
                        color = UiTokens.textSecondary,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    NoticeRow(
                        Icons.Filled.Lock,
                        stringResource(R.string.privacy_notice_logs_row_one)
                    )
                    NoticeRow(
                        Icons.Filled.DataUsage,
                        stringResource(R.string.privacy_notice_logs_row_two)
                    )
                    NoticeRow(
                        Icons.Filled.Schedule,
                        stringResource(R.string.privacy_notice_logs_row_three)
                    )
                }

                // The traffic card uses plain paragraphs instead of NoticeRows. Explicit
                // lineHeight values keep the long multi-line text readable.
                SectionCard {
                    Text(
                        text = "Обработка VPN-трафика",
                        color = UiTokens.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Для маршрутизации VPN во время соединения домены и IP-адреса назначения, а также DNS-запросы обрабатываются только в оперативной памяти. ProON не записывает и не сохраняет посещённые сайты, адреса назначения, DNS-запросы, полные URL-адреса, поисковые запросы или содержимое трафика.",
                        color = UiTokens.textSecondary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Отдельно журналы безопасности сайта и API могут содержать IP-адрес, время запроса, служебный адрес API, технические данные приложения и код ответа. Они автоматически ротируются по действующей серверной конфигурации; данные конкретного инцидента могут храниться дольше только для расследования, устранения инцидента или выполнения закона. Эти журналы не содержат посещённые через VPN сайты, адреса назначения, DNS-запросы или содержимое трафика.",
                        color = UiTokens.textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // The whole row is clickable, so the icon and the label form one touch target.
                    // The tap passes the context captured at the top of the function to openUrl.
                    Row(
                        modifier = Modifier.clickable { openUrl(context, "https://app.example/privacy-policy") },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.OpenInNew,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = UiTokens.accent
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "Открыть Политику конфиденциальности",
                            color = UiTokens.accent,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // The footer is a sibling of the weighted scrolling column, so it never scrolls.
            // Because background comes before both paddings and navigationBarsPadding, the 0.96
            // alpha fill also covers the padded area and the navigation-bar inset, letting
            // SignalBackground show through only faintly.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(UiTokens.bg.copy(alpha = 0.96f))
                    .padding(horizontal = 20.dp)
                    .padding(top = 12.dp, bottom = 16.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The tap target is the full row, so tapping the sentence also toggles the box.
                // Alignment.Top keeps the box level with the first line when the text wraps.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { accepted = !accepted },
                    verticalAlignment = Alignment.Top
                ) {
                    // Both the icon and its tint switch on accepted. This is the only control here
                    // with a contentDescription, which gives screen readers a label for the
                    // toggle.
                    Icon(
                        imageVector = if (accepted) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                        contentDescription = translated("Я прочитал(а) уведомление"),
                        modifier = Modifier.size(24.dp),
                        tint = if (accepted) UiTokens.accent else UiTokens.textTertiary
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "Я прочитал(а) уведомление и подтверждаю, что ознакомился(ась) с Политикой конфиденциальности.",
                        color = UiTokens.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp
                    )
                }
                // With enabled bound to accepted, onClick can only fire after the box is ticked.
                // Unticking disables the button again before any further tap.
                PrimaryButton(
                    text = "Подтвердить и продолжить",
                    enabled = accepted,
                    onClick = { viewModel.acknowledgePrivacyNotice() }
                )
            }
        }
    }
}

/**
 * Draws one notice line: an 18dp accent icon, a 10dp gap and secondary-colour text. Top alignment
 * keeps the icon beside the first line when the text wraps, and the 8dp bottom padding spaces
 * consecutive rows inside a SectionCard. It is internal, so other files in the same module can
 * reuse it.
 */
@Composable
internal fun NoticeRow(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = UiTokens.accent
        )
        Spacer(Modifier.width(10.dp))
        // The Text has no weight, so the Row measures it with the width left after the icon and
        // spacer, and long strings wrap inside the card instead of overflowing.
        Text(
            text = text,
            color = UiTokens.textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
    }
}
