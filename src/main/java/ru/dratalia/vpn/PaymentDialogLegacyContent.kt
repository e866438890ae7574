/*
 * Renders a two-step subscription payment sheet in Compose. Step 0 lists plans to pick from, and
 * any other step shows the plan's price, an auto-renewal switch and payment method buttons. All
 * screen state lives in MutableState and State holders handed in by the caller. This class only
 * reads them during composition and writes them from click handlers, and those writes drive the
 * recomposition. Picking a plan writes selectedId, and Continue sets step to 1. A payment button
 * sets busy, clears errorText and launches one of the start*Payment functions on the supplied
 * scope, passing the view model, plan, onDismiss and the same holders.
 */
package ru.dratalia.vpn

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.PaymentPolicy
import ru.dratalia.vpn.ui.BrandMark
import ru.dratalia.vpn.ui.PrimaryButton
import ru.dratalia.vpn.ui.DrataLiaTitle
import ru.dratalia.vpn.ui.UiTokens
import ru.dratalia.vpn.ui.openUrl

/**
 * Keeps no state of its own: every constructor value is either a fixed input (plan,
 * supportsAutoRenew, sbpAllowed, cardAllowed, monthlyPrice) or a shared holder, so rebuilding the
 * instance on recomposition loses nothing. plan is fixed for the instance and is not looked up
 * from selectedId here.
 */
internal class PaymentDialogLegacyContent(
    private val context: Context,
    private val plan: PaymentPlan?,
    private val supportsAutoRenew: Boolean,
    private val step: MutableState<Int>,
    private val loadingPlans: MutableState<Boolean>,
    private val plans: State<List<PaymentPlan>>,
    private val monthlyPrice: Int,
    private val selectedId: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val paymentPolicy: State<PaymentPolicy?>,
    private val autoRenew: MutableState<Boolean>,
    private val sbpAllowed: Boolean,
    private val scope: CoroutineScope,
    private val viewModel: VpnViewModel,
    private val onDismiss: () -> Unit,
    private val cardAllowed: Boolean
) {
    /**
     * Declared as a member extension on ColumnScope, so it can only be invoked where both an
     * instance of this class and a ColumnScope receiver are in scope, for example with(content) {
     * invoke() } inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The outer Box lets the busy overlay further down take the column's size and stack over
        // it, since later Box children draw above earlier ones.
        Box(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Both steps share this scrolling column. rememberScrollState keeps the scroll offset
            // across recompositions, and the two padding calls stack to give 20dp at the sides and
            // 28dp at the bottom.
            Column(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Any step value other than 0 falls through to the payment branches, so step 1 and
                // any larger value render the same screen.
                if (step.value == 0) {
                    BrandMark(size = 64.dp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Выберите план",
                        color = UiTokens.textPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "5 устройств · трафик безлимитный",
                        color = UiTokens.textSecondary,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                    // The spinner shows only when loading with nothing cached. If a reload runs
                    // while plans already holds entries, the old list stays visible and only
                    // Continue is disabled through loadingPlans.
                    if (loadingPlans.value && plans.value.isEmpty()) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(vertical = 24.dp),
                            strokeWidth = 2.dp,
                            color = UiTokens.accent,
                        )
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The list is sorted highest price first on every recomposition, so
                            // prices 299, 1990 and 799 display as 1990, 799, 299.
                            // sortedByDescending is stable, so equal prices keep their incoming
                            // order.
                            val sortedPlans = plans.value.sortedByDescending { it.priceRub }
                            for (p in sortedPlans) {
                                // A row is highlighted only on exact id equality. Continue checks
                                // only that selectedId is non-blank, not that it matches one of
                                // these rows.
                                val selected = p.id == selectedId.value
                                // Tapping a row only writes its id into selectedId, and the same
                                // monthlyPrice is passed to every row.
                                PlanRow(
                                    plan = p,
                                    selected = selected,
                                    monthlyPrice = monthlyPrice,
                                    onClick = { selectedId.value = p.id },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // All four conditions must hold. With selectedId "m12", busy false,
                    // loadingPlans false and two plans, this gives true. The same values with
                    // loadingPlans true give false, even though the list is on screen.
                    val canContinue =
                        selectedId.value.isNotBlank() &&
                            !busy.value &&
                            !loadingPlans.value &&
                            plans.value.isNotEmpty()
                    // Continue clears any earlier error before switching to step 1, so a message
                    // from a previous payment attempt does not carry over to the payment screen.
                    PrimaryButton(
                        text = "Продолжить",
                        onClick = {
                            errorText.value = null
                            step.value = 1
                        },
                        enabled = canContinue,
                    )
                    Spacer(Modifier.height(12.dp))
                    TextButton(
                        onClick = { openUrl(context, "https://service.example/terms-of-use") },
                    ) {
                        Text("Условия использования", color = UiTokens.textTertiary, fontSize = 12.sp)
                    }
                    // Falls back to a generic provider label when paymentPolicy is null or has no
                    // externalProviderLabel. The footer note on the payment step uses the same
                    // fallback.
                    Text(
                        text = "${paymentPolicy.value?.externalProviderLabel ?: "Платёжная система"} · карта / СБП",
                        color = UiTokens.textTertiary,
                        fontSize = 11.sp,
                    )
                } else if (plan == null) {
                    // Reached when step is non-zero but the caller passed no plan. The only way
                    // out is the Back button, which resets step to 0 without touching errorText.
                    Text(
                        text = "Нет доступных планов.",
                        color = UiTokens.textSecondary,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    TextButton(onClick = { step.value = 0 }) {
                        Text("Назад")
                    }
                } else {
                    // The row ends with a weighted Spacer, so the mark and title stay at the start
                    // and the spacer takes the remaining width.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BrandMark(size = 36.dp)
                        Spacer(Modifier.width(10.dp))
                        DrataLiaTitle(fontSize = 16)
                        Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(16.dp))
                    // plan is smart-cast to non-null here, because the else-if above ruled out
                    // null and plan is a private val.
                    Text(
                        text = "${plan.priceRub} ₽",
                        color = UiTokens.textPrimary,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "Подписка · ${plan.label}",
                        color = UiTokens.textSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                    )
                    // Toggling flips autoRenew and clears errorText, so the card-minimum message
                    // set by the card button below disappears once the user changes auto-renewal.
                    // supportsAutoRenew and the provider label are only passed through for
                    // AutoRenewRow to render.
                    AutoRenewRow(
                        enabled = autoRenew.value,
                        supported = supportsAutoRenew,
                        providerLabel = paymentPolicy.value?.externalProviderLabel,
                        onToggle = {
                            autoRenew.value = !autoRenew.value
                            errorText.value = null
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // With sbpAllowed, the SBP button comes first and is accented, and the
                        // card button appears only when cardAllowed is true; it calls
                        // startCardPayment without autoRenew. Without sbpAllowed, a single
                        // accented card button is always shown and its handler decides what a tap
                        // does.
                        if (sbpAllowed) {
                            PayMethodCard(
                                title = "СБП — без карты",
                                subtitle = "Приложение банка",
                                tail = "ВЫБРАТЬ",
                                accent = true,
                                busy = busy.value,
                                onClick = {
                                    if (!busy.value) {
                                        // busy is set synchronously before launching, so a second
                                        // tap handled before the coroutine runs sees busy as true,
                                        // and the guard above skips it. busy and errorText are
                                        // then handed to startSbpPayment.
                                        busy.value = true
                                        errorText.value = null
                                        scope.launch {
                                            startSbpPayment(viewModel, plan, onDismiss, context, errorText, busy)
                                        }
                                    }
                                },
                            )
                            if (cardAllowed) {
                                PayMethodCard(
                                    title = "Картой",
                                    subtitle = "МИР · Visa · Mastercard",
                                    tail = "ОПЛАТИТЬ",
                                    accent = false,
                                    busy = busy.value,
                                    onClick = {
                                        if (!busy.value) {
                                            // Follows the same guard, set busy, then launch order
                                            // as the SBP button, but this path does not pass
                                            // autoRenew.
                                            busy.value = true
                                            errorText.value = null
                                            scope.launch {
                                                startCardPayment(viewModel, plan, onDismiss, context, errorText, busy)
                                            }
                                        }
                                    },
                                )
                            }
                        } else {
                            PayMethodCard(
                                title = "Картой",
                                subtitle = "МИР · Visa · Mastercard",
                                tail = "ОПЛАТИТЬ",
                                accent = true,
                                busy = busy.value,
                                onClick = {
                                    if (!busy.value) {
                                        // Because the button is always displayed on this path,
                                        // cardAllowed is checked at tap time. When it is false,
                                        // the tap only sets the error text and leaves busy false,
                                        // so no payment is launched.
                                        if (!cardAllowed) {
                                            errorText.value =
                                                "Разовая оплата картой — от 1000 ₽. Выберите СБП или включите автопродление."
                                        } else {
                                            busy.value = true
                                            errorText.value = null
                                            scope.launch {
                                                // Unlike startCardPayment, this call also receives
                                                // the autoRenew holder along with errorText and
                                                // busy.
                                                startCardPaymentWithRenewal(
                                                    viewModel, plan, onDismiss, context, autoRenew, errorText, busy,
                                                )
                                            }
                                        }
                                    }
                                },
                            )
                        }
                    }
                    // The error appears only on the payment step. The null check here is what lets
                    // errorText.value!! below succeed within the same composition.
                    if (errorText.value != null) {
                        Text(
                            text = errorText.value!!,
                            color = UiTokens.danger,
                            fontSize = 13.sp,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        )
                    }
                    Text(
                        text =
                            "Реквизиты вводятся на защищённой странице ${paymentPolicy.value?.externalProviderLabel ?: "платёжной системы"} — мы их не видим и не храним.",
                        color = UiTokens.textTertiary,
                        fontSize = 11.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                    )
                    // Going back to the plan list also clears errorText. selectedId is left
                    // unchanged, so the previously chosen plan stays highlighted.
                    TextButton(onClick = {
                        step.value = 0
                        errorText.value = null
                    }) {
                        Text("Другой тариф или метод", color = UiTokens.textTertiary)
                    }
                }
            }
            // Dims the sheet while a payment is being created
            if (busy.value) {
                // matchParentSize sizes the overlay to the outer Box after the column has been
                // measured, so the overlay never changes the Box's own size.
                Box(
                    modifier =
                        Modifier
                            .matchParentSize()
                            .background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The card holding the spinner and label is centred over the dimmed area by
                    // the enclosing Box's contentAlignment.
                    Column(
                        modifier =
                            Modifier
                                .background(UiTokens.bgCard, RoundedCornerShape(16.dp))
                                .padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            color = UiTokens.accent,
                        )
                        Text(
                            "Создаём оплату…",
                            color = UiTokens.textPrimary,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                }
            }
        }
    }
}
