/*
 * Builds the support tab in Compose. It has a header card with contact and diagnostics actions, a
 * tap-to-expand FAQ list and a bottom-sheet chat driven by VpnViewModel. SupportScreen keeps two
 * pieces of local UI state: the id of the single open FAQ entry and whether the chat sheet is
 * shown. It passes row callbacks down to FaqRow. SupportChatSheet reads the chat messages, sending
 * flag and error from the view model's state flows, polls loadSupportChat while it is composed,
 * and sends text through sendSupportMessage on its own coroutine scope. ChatBubble draws one
 * message, placed and coloured by whether its role is user.
 */
package ru.dratalia.vpn

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.model.AppTab
import ru.dratalia.vpn.core.model.SupportMessage
import ru.dratalia.vpn.core.support.SupportChatEngine
import ru.dratalia.vpn.ui.BrandMark
import ru.dratalia.vpn.ui.GhostButton
import ru.dratalia.vpn.ui.PrimaryButton
import ru.dratalia.vpn.ui.SectionCard
import ru.dratalia.vpn.ui.SignalBackground
import ru.dratalia.vpn.ui.UiTokens
import ru.dratalia.vpn.ui.openUrl

/**
 * Composes the whole support tab; viewModel supplies the diagnostics text, toasts, tab switching
 * and the chat state that the sheet reads.
 */
@Composable
fun SupportScreen(viewModel: VpnViewModel) {
    val context = LocalContext.current
    // Id of the one FAQ entry that is open, or null when all are collapsed; holding a single id
    // rather than a set means opening one entry closes the previous one.
    var expandedId by remember { mutableStateOf<String?>(null) }
    // Controls whether SupportChatSheet is in composition; setting it to false removes the sheet
    // and with it the sheet's polling loop and coroutine scope.
    var showChat by remember { mutableStateOf(false) }

    // remember with no keys builds this list once and keeps it while SupportScreen stays in
    // composition. Each Faq id must be distinct, because expansion compares ids; entries marked
    // opensModeTab get an extra button that switches tabs.
    val faqs = remember {
        listOf(
            Faq("toggle", "⚡", "Нужно ли постоянно включать и выключать VPN?",
                "Нет. Включили один раз — и пользуетесь. Умный режим сам решает, что идёт через VPN, а что напрямую (банки, госуслуги, мессенджеры)."),
            Faq("devices", "📱", "Сколько устройств можно подключить?",
                "Сколько устройств входит в подписку, зависит от тарифа: телефоны, планшеты, ПК и Android TV. Ваш лимит и список — в Настройки → Устройства."),
            Faq("traffic", "∞", "Какой лимит трафика?",
                "Трафик безлимитный. Ограничение только по числу устройств — оно зависит от тарифа, ваш лимит см. в Настройки → Устройства."),
            Faq("bank", "🏦", "Будет ли работать российский банкинг?",
                "Да. В умном режиме банки и госуслуги идут напрямую, без туннеля."),
            Faq("cancel", "⏹", "Как отменить продление?",
                "Откройте Настройки → Подписка. Если там «Автопродление: Вкл», нажмите «Отключить автопродление»; если «Выкл» — следующих списаний не будет. Доступ сохранится до конца уже оплаченного периода."),
            Faq("renew", "🔄", "Как продлить подписку?",
                "Откройте Настройки → «Тарифы Aurora», выберите тариф и срок и оплатите: срок добавится к текущему. Если подписка не продлилась — нажмите «Обновить подписку» в Настройках."),
            Faq("refund", "↩️", "Как получить возврат?",
                "Возврат возможен, если услуга не работает по нашей вине или подписка не выдана в течение 48 часов после оплаты. Если просто передумали — возврат не предусмотрен."),
            Faq("install", "🚀", "Как установить?",
                "Оплатите тариф → получите ссылку или токен → войдите в приложении → нажмите «Подключить». Обычно занимает пару минут."),
            Faq("pay", "💳", "Проблемы с оплатой",
                "Проверьте статус платежа в чеке банка. Если списание прошло, а подписка не активировалась — напишите в чат или Telegram и укажите время и сумму."),
            Faq("price", "💰", "Сколько стоит?",
                "Цена зависит от тарифа и срока: чем дольше период, тем дешевле месяц. Актуальные цены — в Настройки → «Тарифы Aurora» и на сайте vpn-service.example."),
            Faq("sites", "🎯", "Режим «По сайтам»",
                "Через VPN идут только выбранные сервисы. Остальной интернет — напрямую на полной скорости."),
            Faq("noconnect", "🔌", "VPN не подключается",
                "Нажмите «Повторить» и выберите «ОК» в системном окне разрешения VPN. Затем проверьте интернет без VPN, выберите «Автоматический выбор» на Главной и смените маскировку на вкладке «Режим». Не помогло — напишите в чат или Telegram.",
                opensModeTab = true),
            Faq("speed", "🐢", "Медленный VPN",
                "Попробуйте другой сервер на Главной, смените маскировку на вкладке «Режим» или переподключитесь.",
                opensModeTab = true),
            Faq("mask", "🛡️", "Что даёт маскировка?",
                "Это не заглушка: режим меняет способ подключения под вашу сеть. «Авто» подбирает сам, «Скрытый» и «Максимум» — для сетей с блокировками. При смене VPN переподключается.",
                opensModeTab = true),
        )
    }

    // Box draws its children in order, so SignalBackground is drawn first and the scrolling
    // content sits on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        SignalBackground()
        // padding comes after verticalScroll, so it is part of the scrolled content and moves with
        // it rather than framing a fixed viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            Text("Поддержка", color = UiTokens.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))

            SectionCard(padding = 18.dp) {
                BrandMark(size = 56.dp)
                Spacer(Modifier.height(12.dp))
                Text("Центр поддержки", color = UiTokens.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Быстрые ответы и поддержка 24/7 — в Telegram или в чате приложения",
                    color = UiTokens.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 14.dp),
                )
                // Opens the Telegram support chat through openUrl with the composition's Context;
                // the same call is repeated at the bottom of the chat sheet.
                PrimaryButton(text = "Написать в Telegram", onClick = { openUrl(context, "https://t.me/example_helpdesk") })
                Spacer(Modifier.height(10.dp))
                // Only flips showChat; the sheet itself is composed at the end of SupportScreen,
                // outside the scrolling Column.
                GhostButton(text = "Чат в приложении", onClick = { showChat = true })
                Spacer(Modifier.height(10.dp))
                // The diagnostics text is copied first and the toast shown after, so the toast
                // appears only once the copy call has returned.
                GhostButton(
                    text = "Скопировать диагностику",
                    onClick = {
                        copyToClipboard(context, viewModel.diagnosticsText("1.2.3 (18)"))
                        viewModel.showToast("Диагностика скопирована. Отправьте её в поддержку")
                    },
                )
            }

            Spacer(Modifier.height(20.dp))
            Text("Частые вопросы", color = UiTokens.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // A plain Column rather than a LazyColumn, because the parent already scrolls
            // vertically and a lazy list inside it would be measured with unbounded height.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the open entry sets expandedId back to null, and tapping another
                // replaces it. Example: with "bank" open, tapping "bank" gives null and tapping
                // "refund" gives "refund".
                faqs.forEach { faq ->
                    FaqRow(
                        faq = faq,
                        expanded = expandedId == faq.id,
                        onClick = { expandedId = if (expandedId == faq.id) null else faq.id },
                        onOpenModeTab = { viewModel.selectTab(AppTab.MODE) },
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            GhostButton(text = "Открыть сайт", onClick = { openUrl(context, "https://vpn-service.example") })
            Spacer(Modifier.height(24.dp))
        }
    }

    // Composed after the Box, so it is not part of the scroll. The sheet's dismiss gesture and its
    // Close button both reach onClose, which sets showChat to false.
    if (showChat) {
        SupportChatSheet(model = viewModel, onClose = { showChat = false })
    }
}

/**
 * Renders one FAQ card. The whole card is clickable and reports taps to onClick, while expanded
 * decides whether the body and the optional mode-tab button are composed.
 */
@Composable
private fun FaqRow(faq: Faq, expanded: Boolean, onClick: () -> Unit, onOpenModeTab: () -> Unit) {
    SectionCard(modifier = Modifier.clickable(onClick = onClick), padding = 14.dp, corner = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(faq.emoji, color = UiTokens.textPrimary, fontSize = 18.sp, modifier = Modifier.padding(end = 10.dp))
            // weight(1f) gives the title all width left after the emoji and arrow, so a long title
            // wraps instead of pushing the arrow off the row.
            Text(
                faq.title,
                color = UiTokens.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            Text(if (expanded) "˅" else "˃", color = UiTokens.textTertiary)
        }
        // The body is composed only while expanded, so a collapsed row takes no space for it.
        if (expanded) {
            Spacer(Modifier.height(10.dp))
            Text(faq.body, color = UiTokens.textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
            // Only entries built with opensModeTab = true get this button, and its tap goes to
            // onOpenModeTab rather than to the card's onClick.
            if (faq.opensModeTab) {
                Spacer(Modifier.height(10.dp))
                GhostButton(text = "Открыть вкладку «Режим»", onClick = onOpenModeTab)
            }
        }
    }
}

/**
 * Shows the support chat in a modal bottom sheet. The message list, sending flag and error live in
 * the view model, while the draft text is local and is lost when the sheet leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SupportChatSheet(model: VpnViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    // Scope tied to the sheet's composition; coroutines launched on it are cancelled when the
    // sheet is closed.
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the sheet each time the view model publishes a new message list,
    // sending flag or error.
    val messages by model.supportMessages.collectAsState()
    val sending by model.supportSending.collectAsState()
    val error by model.supportError.collectAsState()
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Poll the chat for new replies while the sheet is open
    LaunchedEffect(Unit) {
        // The Unit key starts this effect once per opening of the sheet. The loop has no exit and
        // ends only when the effect is cancelled as the sheet leaves composition. Example: a sheet
        // left open for about 10 s calls loadSupportChat at roughly 0, 3.5 and 7 s, plus whatever
        // time each load takes.
        while (true) {
            model.loadSupportChat()
            delay(3500)
        }
    }
    // Restarts whenever the message count or the sending flag changes, and scrolls to the last
    // message. Example: with 5 messages it animates to index 4; with no messages nothing scrolls.
    LaunchedEffect(messages.size, sending) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.lastIndex.coerceAtLeast(0))
        }
    }

    // skipPartiallyExpanded opens the sheet straight to full height. Dismissing it by swipe or
    // outside tap calls the same onClose as the Close button.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = UiTokens.bgElevated,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandMark(size = 40.dp)
                Spacer(Modifier.size(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Чат поддержки", color = UiTokens.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Онлайн · ответ в приложении", color = UiTokens.textSecondary, fontSize = 12.sp)
                }
                // Clearing is left entirely to the view model; this list updates only when
                // supportMessages emits again.
                TextButton(onClick = { model.clearSupportChat() }) {
                    Text("Очистить", color = UiTokens.textSecondary)
                }
                TextButton(onClick = onClose) {
                    Text("Закрыть", color = UiTokens.textSecondary)
                }
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = UiTokens.textSecondary.copy(alpha = 0.25f))

            // heightIn keeps the list between 180 and 340 dp, so the input and buttons below it
            // keep their place as messages pile up.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp, max = 340.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Message ids serve as LazyColumn keys, so they must be unique and none may equal
                // "typing". The typing line is appended after the messages only while sending is
                // true.
                items(messages, key = { it.id }) { msg -> ChatBubble(msg) }
                if (sending) item(key = "typing") { Text("Поддержка печатает…", color = UiTokens.textSecondary, fontSize = 12.sp) }
            }
            // Copied to a local val because error is a delegated property, which Kotlin cannot
            // smart-cast after a null check.
            val chatError = error
            if (chatError != null) {
                Text(chatError, color = UiTokens.danger, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            }

            // Quick topics show only while no message has a role of exactly "user" and nothing is
            // being sent, so they disappear once the first user message arrives.
            if (messages.none { it.role == "user" } && !sending) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each topic's prompt goes through translated during composition. The title is
                    // shown as is, and a tap sends the prompt, not the title.
                    SupportChatEngine.quickTopics.forEach { topic ->
                        val prompt = translated(topic.prompt)
                        Text(
                            topic.title,
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .background(UiTokens.accent, RoundedCornerShape(50))
                                .clickable { scope.launch { model.sendSupportMessage(prompt) } }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // maxLines = 4 lets the field grow to four lines and then scroll its text instead of
            // growing further.
            TextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Сообщение…") },
                maxLines = 4,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = UiTokens.textPrimary,
                    unfocusedTextColor = UiTokens.textPrimary,
                    focusedContainerColor = UiTokens.bgInput,
                    unfocusedContainerColor = UiTokens.bgInput,
                    cursorColor = UiTokens.accent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
                shape = RoundedCornerShape(12.dp),
            )
            Spacer(Modifier.height(10.dp))
            // The draft is trimmed and blank input is ignored. The field is cleared before the
            // send is launched, so the text then lives only in the coroutine. Example: "  hi " is
            // sent as "hi", while "   " does nothing.
            PrimaryButton(
                text = "Отправить",
                onClick = {
                    val text = draft.trim()
                    if (text.isNotBlank()) {
                        draft = ""
                        scope.launch { model.sendSupportMessage(text) }
                    }
                },
            )
            Spacer(Modifier.height(8.dp))
            GhostButton(text = "Открыть Telegram", onClick = { openUrl(context, "https://t.me/example_helpdesk") })
        }
    }
}

/**
 * Draws one message. Messages whose role equals "user", ignoring case, sit at the end side in the
 * accent colour with white text. All others sit at the start side on the card colour, after a
 * small brand mark.
 */
@Composable
internal fun ChatBubble(message: SupportMessage) {
    val fromUser = message.role.equals("user", ignoreCase = true)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!fromUser) {
            BrandMark(size = 28.dp)
            Spacer(Modifier.size(8.dp))
        }
        // Width is capped at 300 dp so long messages wrap. The corner nearest the sender's side is
        // cut to 4 dp: bottom-end for user bubbles and bottom-start for support ones.
        Box(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(
                    if (fromUser) UiTokens.accent else UiTokens.bgCard,
                    RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomStart = if (fromUser) 16.dp else 4.dp,
                        bottomEnd = if (fromUser) 4.dp else 16.dp,
                    ),
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Text(
                message.text,
                color = if (fromUser) Color.White else UiTokens.textPrimary,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
}
