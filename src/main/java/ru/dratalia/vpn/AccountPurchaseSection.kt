/*
 * Renders the in-app purchase flow for the account subscription as a Compose section driven by the
 * view model's accountCheckout state. The composable collects that state and shows exactly one
 * panel, chosen by a fixed priority: loading, website fallback, paid, closed unpaid, open invoice,
 * subscription bought elsewhere, replacement consent, and finally the payment-method choice with
 * the pay button. A lifecycle observer bumps a resume counter and tracks whether the screen is in
 * the foreground, so the payment follow restarts whenever the user comes back from the bank page.
 * The private pay helper requests a quote first, then reads the refreshed state to decide whether
 * to start checkout. Below the panels, a re-authentication block asks for an e-mail code and hides
 * the generic error footer while it is active.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dratalia.vpn.ui.GhostButton
import ru.dratalia.vpn.ui.PrimaryButton
import ru.dratalia.vpn.ui.UiTokens
import ru.dratalia.vpn.ui.openUrl

/**
 * In-app purchase of the account subscription. Runs the account-checkout engine
 * (quote → start → follow payment). Shown only when account checkout is
 * available; otherwise [websiteFallback] is shown.
 * Returning to the app (ON_RESUME) re-checks a pending payment, since the bank
 * redirect pauses the app while the user pays.
 */
@Composable
fun AccountPurchaseSection(
    viewModel: VpnViewModel,
    tariffId: String,
    tariffName: String,
    months: Int,
    amount: Int,
    onDone: () -> Unit,
    websiteFallback: @Composable () -> Unit,
) {
    // Every branch below reads this one snapshot, so the order of the when conditions decides
    // which panel wins when several flags are set at once.
    val ui by viewModel.accountCheckout.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, not only a delegate, so pay() reads the method selected at
    // click time. It defaults to "sbp".
    val methodState = remember { mutableStateOf("sbp") }
    var method by methodState
    var code by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var codeSent by remember { mutableStateOf(false) }
    var codeError by remember { mutableStateOf<String?>(null) }
    // Bumped on every ON_RESUME. Returning to the app is the moment a pending
    // payment should be re-checked.
    var resumeTick by remember { mutableIntStateOf(0) }
    // Whether the screen is in the foreground; the payment follow checks it
    // before each poll. `true` until the first lifecycle event arrives.
    var foreground by remember { mutableStateOf(true) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The key is Unit, so the load runs once each time the section enters composition and not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.accountCheckoutLoad() }
    DisposableEffect(lifecycle) {
        // Each event sets foreground: false after ON_PAUSE or ON_STOP, true after any other event,
        // such as ON_RESUME.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeTick++
            foreground = event != Lifecycle.Event.ON_PAUSE && event != Lifecycle.Event.ON_STOP
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Once disposed, the foreground lambda handed to the follow reads false, so a poll
            // still running treats the screen as gone.
            foreground = false
        }
    }
    // On resume, or when a started but unpaid checkout appears, follow the
    // payment status; the follow is told whether the screen is in the foreground.
    LaunchedEffect(resumeTick, ui.started) {
        // A lambda is passed instead of a Boolean so each poll reads the current foreground value.
        // A key change cancels the running follow and starts a new one. For example, with an open
        // invoice the user pays on the bank page and returns: ON_RESUME moves resumeTick from 0 to
        // 1, and the follow runs again.
        if (ui.started && !ui.paid) viewModel.accountFollowPayment { foreground }
    }
    // Open the payment page once the checkout hands out a URL, and mark it consumed.
    val openUrl = ui.openUrl
    LaunchedEffect(openUrl) {
        // The key is the URL itself. A null URL returns at once, and the same non-null URL does
        // not relaunch the effect.
        val u = ui.openUrl ?: return@LaunchedEffect
        // The URL is consumed before it is opened.
        viewModel.consumeAccountOpenUrl(u)
        openUrl(ctx, u)
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when {
            !ui.loaded -> CircularProgressIndicator(color = UiTokens.accent)
            !ui.available -> websiteFallback()
            ui.paid -> {
                // Paid may be confirmed before the subscription reaches the app,
                // so the copy sends the user to Settings instead of promising an
                // instant activation.
                val activated = viewModel.hasActiveDrataLiaSubscription
                Text(
                    text = if (activated) "Оплата подтверждена — подписка активна. " +
                        "Можно подключаться." else
                        "Оплата подтверждена. Подключаем подписку… " +
                        "Если она не появилась через минуту, обновите подписку в настройках.",
                    color = UiTokens.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                )
                // Launched in the composition scope, so the call is cancelled if this section
                // leaves composition.
                PrimaryButton("Готово", onClick = { scope.launch { finishPaidAccount(viewModel, onDone) } })
            }
            ui.terminalUnpaid -> {
                Text("Счёт закрыт без оплаты. Можно оформить заново.", color = UiTokens.textSecondary)
                PrimaryButton("Выбрать заново", onClick = { scope.launch { restartAccountSelection(viewModel) } })
            }
            ui.started -> {
                // With no selection the heading is just "Счёт создан.". With periodMonths 3 and
                // method "card" it reads "Счёт создан: 3 мес., карта."; any method other than
                // "sbp" is shown as card.
                val sel = ui.pending?.selection
                Text(
                    text = "Счёт создан" + (sel?.let { ": ${it.periodMonths} мес., ${if (it.paymentMethod == "sbp") "СБП" else "карта"}" } ?: "") + ".",
                    color = UiTokens.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                )
                // While waiting for the bank, show a neutral line instead of
                // asking the user to pay again.
                Text(
                    if (ui.waitingForBank) "Ждём подтверждения оплаты от банка…"
                    else "Если вы уже оплатили, нажмите «Проверить оплату». Новый счёт не создаётся, пока этот не закрыт.",
                    color = UiTokens.textSecondary, fontSize = 13.sp,
                )
                // Disabled while busy, so repeated taps don't overlap with a request already
                // running.
                PrimaryButton("Продолжить оплату", enabled = !ui.busy, onClick = { scope.launch { continueAccountPayment(viewModel) } })
                GhostButton("Проверить оплату", onClick = { scope.launch { checkAccountPayment(viewModel) } })
            }
            ui.elsewhereUntil != null -> {
                // Takes the first ten characters, splits them on '-', reverses the parts and joins
                // them with '.', turning a year-month-day prefix into day.month.year. A blank
                // result is shown as "—".
                val d = ui.elsewhereUntil!!.take(10).split("-").reversed().joinToString(".")
                Text("У вас уже есть подписка до ${d.ifBlank { "—" }}, оплаченная на сайте или в боте. " +
                    "Новая будет отдельной подпиской.", color = UiTokens.textPrimary, fontSize = 14.sp)
                PrimaryButton("Всё равно оформить", enabled = !ui.busy,
                    onClick = { pay(scope, viewModel, tariffId, months, methodState, acknowledge = true) })
                GhostButton("Отмена", onClick = { scope.launch { cancelElsewhereAccount(viewModel) } })
            }
            ui.replacementConsentRequired -> {
                Text("На аккаунте включено автопродление прошлой подписки. Чтобы оформить новую, его " +
                    "нужно отключить. Оплаченный срок сохранится.", color = UiTokens.textPrimary, fontSize = 14.sp)
                PrimaryButton("Отключить и оплатить", enabled = !ui.busy,
                    onClick = { scope.launch { disconnectReplacementAndPay(viewModel) } })
                GhostButton("Отмена", onClick = { scope.launch { cancelReplacement(viewModel) } })
            }
            else -> {
                Text("Способ оплаты", color = UiTokens.textSecondary, fontSize = 13.sp)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair holds the key passed to the quote as the method and the label
                    // shown on screen.
                    listOf("sbp" to "СБП", "card" to "Карта").forEach { (key, label) ->
                        Text(
                            text = label,
                            color = if (method == key) Color.White else UiTokens.textSecondary,
                            textAlign = TextAlign.Center, modifier = Modifier
                                .weight(1f)
                                .background(if (method == key) UiTokens.accent else UiTokens.bgCard, RoundedCornerShape(12.dp))
                                .clickable(enabled = !ui.busy) { method = key }.padding(12.dp),
                        )
                    }
                }
                Text(
                    "Оплата на подписку этого аккаунта: $tariffName, $months мес. " +
                        "Откроется страница банка, затем вернитесь в приложение.",
                    color = UiTokens.textTertiary, fontSize = 12.sp,
                )
                // Never offer a payment without a positive amount and a tariff.
                val payLabel = if (ui.busy) "Создаём счёт…" else "Оплатить $amount ₽"
                // A zero or negative amount, or a blank tariffId, leaves the button disabled even
                // when the state is idle.
                val payEnabled = !ui.busy && amount > 0 && tariffId.isNotBlank()
                PrimaryButton(payLabel, enabled = payEnabled, onClick = { pay(scope, viewModel, tariffId, months, methodState) })
            }
        }
        // Re-authentication by e-mail code before paying. While this owns the
        // flow, ui.error is not repeated in the footer.
        if (ui.reauthRequired) {
            val email = viewModel.accountEmail
            // With no e-mail there is no code flow, only the instruction to sign in again.
            if (email == null) {
                Text("Для оплаты нужен свежий вход. Выйдите из аккаунта в настройках и войдите снова, " +
                    "затем повторите оплату.", color = UiTokens.textPrimary, fontSize = 14.sp)
            } else {
                Text("Для оплаты подтвердите вход: отправим код на $email.",
                    color = UiTokens.textPrimary, fontSize = 14.sp)
                if (!codeSent) {
                    // sending disables the button during the request. A null error means the code
                    // was sent, which switches the block to code entry.
                    PrimaryButton("Отправить код", enabled = !sending, onClick = {
                        scope.launch {
                            sending = true
                            codeError = null
                            val error = viewModel.accountSendReauthCode()
                            sending = false
                            if (error == null) codeSent = true else codeError = error
                        }
                    })
                } else {
                    OutlinedTextField(
                        value = code, onValueChange = { code = it.filter(Char::isDigit).take(6); codeError = null },
                        enabled = !sending, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Код") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = UiTokens.textPrimary,
                            unfocusedTextColor = UiTokens.textPrimary, cursorColor = UiTokens.accent),
                    )
                    // Needs at least four digits, so "1234" enables the button and "123" does not.
                    PrimaryButton("Подтвердить и оплатить", enabled = !sending && code.length >= 4,
                        onClick = {
                            scope.launch {
                                sending = true
                                codeError = null
                                val error = viewModel.accountConfirmReauthCode(code)
                                sending = false
                                // On success the field and codeSent are reset, so a later
                                // re-authentication starts again from "Отправить код".
                                if (error == null) {
                                    code = ""
                                    codeSent = false
                                } else {
                                    codeError = error
                                }
                            }
                        })
                }
                // Code errors are shown here; the footer skips ui.error while
                // re-authentication is required.
                codeError?.let { Text(it, color = UiTokens.danger, fontSize = 13.sp) }
            }
        }
        // The generic error appears only when re-authentication is not required; otherwise
        // codeError above takes its place.
        if (!ui.reauthRequired) ui.error?.let { Text(it, color = UiTokens.danger, fontSize = 13.sp) }
    }
}

/** Quote, then start checkout (which opens the bank). */
private fun pay(
    scope: CoroutineScope,
    viewModel: VpnViewModel,
    tariffId: String,
    months: Int,
    method: MutableState<String>,
    acknowledge: Boolean = false,
) = scope.launch {
    viewModel.accountQuote(tariffId, method.value, months, acknowledge)
    // The decision reads accountCheckout.value after accountQuote returns, not the composable's ui
    // snapshot, so it sees the state the quote left behind.
    val q = viewModel.accountCheckout.value
    // Start checkout only with a quote, no subscription paid elsewhere, and no
    // pending re-authentication.
    if (q.quote != null && q.elsewhereUntil == null && !q.reauthRequired) viewModel.accountStart()
}
