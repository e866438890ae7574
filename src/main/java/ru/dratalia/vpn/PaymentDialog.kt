/*
 * Two bottom-sheet payment screens that both end by opening a browser checkout URL built by
 * tariffCheckoutUrl. The public PaymentDialog loads a catalog of tariffs and billing periods from
 * the view model. It lets the user pick a period and a tariff, and shows each tariff's price,
 * monthly share and percent saved against its own one-month price. The private LegacyPaymentDialog
 * works from the view model's plan list and payment policy instead, and draws its rows with
 * PlanRow, AutoRenewRow and PayMethodCard. All selection and loading flags live in remembered
 * Compose state: launched effects write them and recomposition redraws the sheet.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import ru.dratalia.vpn.core.model.PaymentPlan
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.ui.PrimaryButton
import ru.dratalia.vpn.ui.UiTokens
import ru.dratalia.vpn.ui.openUrl

/**
 * Keeps the chosen plan id and the auto-renew flag in local state and refreshes plans and policy
 * once when the sheet enters composition. It then renders plan rows, the auto-renew toggle and one
 * payment card, and that card opens checkout and closes the sheet.
 */
@Composable
private fun LegacyPaymentDialog(viewModel: VpnViewModel, onDismiss: () -> Unit) {
    val plans by viewModel.plans.collectAsState()
    val paymentPolicy by viewModel.paymentPolicy.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var selectedPlanId by remember { mutableStateOf("") }
    var previewMonths by remember { mutableStateOf(0) }
    var launchFailed by remember { mutableStateOf(false) }
    // Starts in the loading state only when no plans are cached yet, so cached plans render at
    // once while the refresh runs.
    var plansLoading by remember { mutableStateOf(plans.isEmpty()) }
    // Defaults to on; the launch effect switches it off when the refreshed policy reports no
    // auto-renew support.
    var autoRenew by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once per entry into composition; plans are refreshed first and the
    // policy second, each awaited before the next step.
    LaunchedEffect(Unit) {
        plansLoading = plans.isEmpty()
        val latest = viewModel.refreshPlans()
        val policy = viewModel.refreshPaymentPolicy()
        if (policy != null && !policy.supportsAutoRenew) {
            autoRenew = false
        }
        // Keeps an earlier selection if it still exists in the refreshed list. Otherwise it takes
        // the popular plan, then id "3m", then the first plan, else an empty id. For example,
        // plans 1m, 6m (popular) and 3m give 6m; without a popular flag they give 3m.
        if (selectedPlanId.isBlank() || latest.none { it.id == selectedPlanId }) {
            selectedPlanId = latest.firstOrNull { it.popular }?.id
                ?: latest.firstOrNull { it.id == "3m" }?.id
                ?: latest.firstOrNull()?.id.orEmpty()
        }
        plansLoading = false
    }

    // Reads the collected plans flow rather than the effect's local list, so it follows later flow
    // updates; an empty or stale id falls back to the first plan.
    val selected = plans.firstOrNull { it.id == selectedPlanId } ?: plans.firstOrNull()
    // Reference monthly price for savings: the plan with months == 1, else id "1m", else 0, and
    // PlanRow shows no savings when this is 0.
    val monthPrice = (plans.firstOrNull { it.months == 1 }?.priceRub
        ?: plans.firstOrNull { it.id == "1m" }?.priceRub ?: 0)
    // A policy that has not loaded yet (null) counts as supporting auto-renew.
    val supportsAutoRenew = paymentPolicy?.supportsAutoRenew ?: true
    val singlePayment = !autoRenew
    // Оплата картой доступна без автопродления только для сумм от 1000 ₽.
    val cardAvailable = !supportsAutoRenew || autoRenew || (selected?.priceRub ?: 0) >= 1000

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = UiTokens.bgElevated
    ) {
        // Read inside the sheet content so its code can go into the checkout URL as the lang
        // parameter.
        val appLanguage = LocalAppLanguage.current
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Продлить доступ", color = UiTokens.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            if (plansLoading) {
                CircularProgressIndicator(color = UiTokens.accent)
            } else {
                // Rows compare against selected?.id, not selectedPlanId, so the fallback first
                // plan is drawn as checked too.
                plans.forEach { plan ->
                    PlanRow(plan, plan.id == selected?.id, monthPrice) { selectedPlanId = plan.id }
                }
                // Passes a null method so the row uses its generic label; the row itself disables
                // the toggle when auto-renew is unsupported.
                AutoRenewRow(autoRenew, supportsAutoRenew, null) { autoRenew = !autoRenew }
                if (cardAvailable) {
                    PayMethodCard(
                        "Robokassa",
                        if (singlePayment) "Разовая оплата" else "Подписка",
                        "Открыть оплату",
                        true,
                        false
                    ) {
                        // With no selection the id is empty, so tariffCheckoutUrl leaves out
                        // tariff and period and months falls back to 1. The sheet is dismissed
                        // right after the browser is launched.
                        openUrl(context, tariffCheckoutUrl(selected?.id.orEmpty(), selected?.months ?: 1, appLanguage.code))
                        onDismiss()
                    }
                }
                if (launchFailed) Text(errorMessage ?: "Не удалось получить платёжную ссылку Robokassa.", color = UiTokens.textSecondary)
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun PlanRow(plan: PaymentPlan, selected: Boolean, pricePerMonth: Int, onClick: () -> Unit) {
    // Экономия относительно помесячной оплаты за тот же срок.
    val fullPrice = pricePerMonth * plan.months.coerceAtLeast(1)
    // Savings are shown only for plans longer than one month, with a known monthly price and a
    // discount. Example: pricePerMonth 300 and a 3-month plan at 810 give fullPrice 900 and
    // savings of 90/900*100 = 10 percent, truncated by toInt.
    val savings = if (plan.months > 1 && pricePerMonth > 0 && fullPrice > plan.priceRub)
        ((fullPrice - plan.priceRub).toDouble() / fullPrice * 100.0).toInt() else 0
    // The whole row is the click target, and a selected row gets a thicker accent border at higher
    // alpha.
    Row(
        modifier = Modifier.fillMaxWidth().background(UiTokens.bgCard, RoundedCornerShape(16.dp))
            .border(if (selected) 1.5.dp else 1.dp, (if (selected) UiTokens.accent else UiTokens.textTertiary).copy(alpha = if (selected) 0.7f else 0.22f), RoundedCornerShape(16.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            null,
            modifier = Modifier.size(22.dp),
            tint = if (selected) UiTokens.accent else UiTokens.textTertiary
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(plan.label, color = UiTokens.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (plan.popular) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Хит",
                        modifier = Modifier.background(UiTokens.accent, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 3.dp),
                        color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            if (savings > 0) Text("Выгоднее на $savings%", color = UiTokens.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("${plan.priceRub} ₽", color = UiTokens.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The per-month figure is taken from the plan as given and is not derived from
            // priceRub here.
            Text("${plan.pricePerMonthRub} ₽/мес", color = UiTokens.textTertiary, fontSize = 12.sp)
        }
    }
}

/**
 * The check icon follows selected, and clicks are disabled when auto-renew is unsupported. The
 * subtitle is one of three texts: unsupported gives the method label followed by the one-time
 * text, selected gives the end-of-period card charge, and otherwise the plain one-time text.
 */
@Composable
private fun AutoRenewRow(selected: Boolean, autoRenewSupported: Boolean, method: String?, onClick: () -> Unit) {
    // A null method falls back to a generic label, which is used only in the unsupported message.
    val sourceMethod = method ?: "Выбранный способ оплаты"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(UiTokens.bgCard, RoundedCornerShape(16.dp))
            .border(1.dp, UiTokens.textTertiary.copy(alpha = 0.22f), RoundedCornerShape(16.dp))
            .clickable(enabled = autoRenewSupported) { onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            null,
            modifier = Modifier.size(22.dp),
            tint = if (selected) UiTokens.accent else UiTokens.textTertiary
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Автопродление", color = UiTokens.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                if (!autoRenewSupported)
                    "$sourceMethod: разовая оплата без дальнейших списаний."
                else if (selected)
                    "Списание картой в конце периода. Можно отключить позже."
                else
                    "Разовая оплата без дальнейших списаний.",
                color = UiTokens.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp)
            )
        }
    }
}

/**
 * A selected card switches to an accent background with a tinted shadow and no border, and inverts
 * the text and pill colours. Only the action pill is clickable, and busy disables it.
 */
@Composable
private fun PayMethodCard(
    title: String,
    subtitle: String,
    actionLabel: String,
    selected: Boolean,
    busy: Boolean,
    onClick: () -> Unit
) {
    val cardShape = RoundedCornerShape(16.dp)
    // The shadow comes before the background in the chain, so the filled rounded shape is drawn
    // inside the shadowed layer.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (selected) Modifier.shadow(
                    elevation = 12.dp,
                    shape = cardShape,
                    ambientColor = UiTokens.accent.copy(alpha = 0.28f),
                    spotColor = UiTokens.accent.copy(alpha = 0.28f)
                ) else Modifier
            )
            .background(
                if (selected) UiTokens.accent else UiTokens.bgCard,
                cardShape
            )
            .then(
                if (selected) Modifier
                else Modifier.border(1.dp, UiTokens.textTertiary.copy(alpha = 0.22f), cardShape)
            )
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                subtitle,
                color = if (selected) Color.White.copy(alpha = 0.78f) else UiTokens.textSecondary,
                fontSize = 11.sp, fontWeight = FontWeight.Medium
            )
            Text(
                title,
                color = if (selected) Color.White else UiTokens.textPrimary,
                fontSize = 17.sp, fontWeight = FontWeight.Bold
            )
        }
        // clickable sits after background and before padding, so the touch area covers the whole
        // padded pill.
        Text(
            actionLabel,
            modifier = Modifier
                .background(if (selected) Color.White else UiTokens.accent, RoundedCornerShape(50))
                .clickable(enabled = !busy) { onClick() }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = if (selected) UiTokens.accent else Color.White,
            fontSize = 12.sp, fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Returns a whole percent, truncated toward zero, and returns 0 for single-month periods,
 * non-positive inputs or no discount. Example: price 2500, months 12 and monthPrice 300 give
 * fullPrice 3600 and 1100*100/3600 = 30, not 31.
 */
internal fun tariffSavingPercent(price: Int, months: Int, monthPrice: Int): Int {
    if (months <= 1 || price <= 0 || monthPrice <= 0) return 0
    val fullPrice = monthPrice * months
    if (fullPrice <= price) return 0
    return (fullPrice - price) * 100 / fullPrice
}

/**
 * The tariff and period parameters are added only for a non-blank id, and lang is always added;
 * the parameters are joined with "&" and a checkout fragment follows. Example: ("pro", 3, "ru")
 * yields the query "tariff=pro&period=3&lang=ru". An empty id yields only "lang=ru".
 */
internal fun tariffCheckoutUrl(tariffId: String, months: Int, languageCode: String): String {
    val params = buildList {
        if (tariffId.isNotBlank()) {
            add("tariff=$tariffId")
            add("period=$months")
        }
        add("lang=$languageCode")
    }
    return "https://vpn-shop.example/?${params.joinToString("&")}#checkout"
}

/**
 * The catalog-driven sheet; the tariff is tracked by display name and the period by month count,
 * and both survive retries when still present.
 */
@Composable
fun PaymentDialog(viewModel: VpnViewModel, onDismiss: () -> Unit) {
    var tariffs by remember { mutableStateOf<List<CatalogTariff>>(emptyList()) }
    var periodOptions by remember { mutableStateOf<List<Int>>(emptyList()) }
    var periodMonths by remember { mutableStateOf(1) }
    var selectedTariffName by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Incrementing this key restarts the loading effect below; the retry button is its only
    // writer.
    var retryKey by remember { mutableStateOf(0) }
    val context = LocalContext.current
    val appLanguage = LocalAppLanguage.current
    val connectionState by viewModel.connectionState.collectAsState()

    // Each run resets the flags, loads the catalog and maps every tariff to a CatalogTariff with
    // one price per catalog period, where a missing price becomes 0. Cancellation is rethrown so
    // that a restarted or abandoned effect is not reported as a failure. Any other exception sets
    // failed, and finally always clears loading.
    LaunchedEffect(retryKey) {
        loading = true
        failed = false
        try {
            val catalog = viewModel.loadCatalog()
            val loadedPeriods = catalog.periodMonths
            // The title is taken in the current app language, and traffic is either the unlimited
            // label or the base gigabytes per month.
            val loadedTariffs = catalog.tariffs.map { tariff ->
                val loadedPrices = loadedPeriods.associateWith { months ->
                    tariff.price(months) ?: 0
                }
                CatalogTariff(
                    id = tariff.tariffId,
                    name = tariff.title(appLanguage.code),
                    devices = tariff.includedDevices,
                    traffic = if (tariff.trafficUnlimited) {
                        "Безлимитный трафик"
                    } else {
                        "${tariff.baseTrafficGb} ГБ / мес."
                    },
                    prices = loadedPrices
                )
            }
            // An empty period or tariff list throws IllegalStateException, which the generic catch
            // turns into the error state.
            check(loadedPeriods.isNotEmpty() && loadedTariffs.isNotEmpty())
            periodOptions = loadedPeriods
            tariffs = loadedTariffs
            // Keeps the user's tariff across retries when a tariff with that name still exists,
            // otherwise it falls back to the first. The next line does the same for the period.
            if (loadedTariffs.none { it.name == selectedTariffName }) {
                selectedTariffName = loadedTariffs.first().name
            }
            if (periodMonths !in periodOptions) periodMonths = periodOptions.first()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed = true
        } finally {
            loading = false
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = UiTokens.bgElevated
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                "Тарифы VulPiNe",
                color = UiTokens.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold
            )

            // Each run of the effect clears failed before setting loading, so the spinner and the
            // error block are never shown together.
            if (loading) {
                CircularProgressIndicator(color = UiTokens.accent)
            }

            if (!loading && !failed) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One equal-width chip per catalog period; tapping a chip only changes
                    // periodMonths, and the prices below recompute from it.
                    periodOptions.forEach { months ->
                        val active = periodMonths == months
                        Text(
                            text = "$months мес.",
                            modifier = Modifier.weight(1f)
                                .background(if (active) UiTokens.accent else UiTokens.bgCard, RoundedCornerShape(12.dp))
                                .clickable { periodMonths = months }
                                .padding(12.dp),
                            color = if (active) Color.White else UiTokens.textSecondary,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                tariffs.forEach { tariff ->
                    val active = tariff.name == selectedTariffName
                    // A missing price shows as 0 ₽. Savings use the tariff's own 1-month price, so
                    // they are 0 when the catalog has no 1-month period. Example: prices {1: 300,
                    // 6: 1500} at 6 months give fullPrice 1800 and savings of 300*100/1800 = 16
                    // percent.
                    val price = tariff.prices[periodMonths] ?: 0
                    val savings = tariffSavingPercent(price, periodMonths, tariff.prices[1] ?: 0)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(UiTokens.bgCard, RoundedCornerShape(18.dp))
                            .border(
                                if (active) 1.5.dp else 1.dp,
                                (if (active) UiTokens.accent else UiTokens.textTertiary)
                                    .copy(alpha = if (active) 0.7f else 0.22f),
                                RoundedCornerShape(18.dp)
                            )
                            .clickable { selectedTariffName = tariff.name }
                            .padding(18.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(tariff.name, color = UiTokens.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                            Text("Устройств: ${tariff.devices}", color = UiTokens.textSecondary, fontSize = 13.sp)
                            Text(tariff.traffic, color = UiTokens.textSecondary, fontSize = 13.sp)
                        }
                        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("$price ₽", color = UiTokens.accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            if (periodMonths > 1 && price > 0) {
                                // Integer division truncates, so 1000 ₽ over 3 months shows 333
                                // ₽/мес.
                                Text("${price / periodMonths} ₽/мес", color = UiTokens.textSecondary, fontSize = 13.sp)
                            }
                            if (savings > 0) {
                                Text(
                                    text = "Выгоднее на $savings%",
                                    color = UiTokens.accent,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }
                }

                // The same tariff and period also go into the URL, and this line lets the user
                // check the site's preselection against it.
                Text(
                    text = "На сайте выберите: $selectedTariffName, $periodMonths мес.",
                    color = UiTokens.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "Откроется браузер: оплата проходит на сайте vpn-shop.example. " +
                        "Тариф и срок будут выбраны за вас — проверьте их и введите почту. " +
                        "Проверьте переключатель «Автопродление» на сайте.",
                    color = UiTokens.textTertiary,
                    fontSize = 12.sp
                )
                // Resolves the tariff by display name; if no name matches, the empty id produces a
                // URL without tariff and period. Unlike the legacy sheet, this one stays open
                // after the browser launches.
                PrimaryButton("Оформить на сайте") {
                    val tariff = tariffs.firstOrNull { it.name == selectedTariffName }
                    openUrl(context, tariffCheckoutUrl(tariff?.id.orEmpty(), periodMonths, appLanguage.code))
                }
            }

            if (failed) {
                Text("Не удалось загрузить тарифы", color = UiTokens.textSecondary)
                // The hint about loading through the VPN appears only when the collected
                // connection state is Connected.
                if (connectionState is VPNConnectionState.Connected) {
                    Text(
                        "Если VPN включён, тарифы могут не загрузиться через него. " +
                            "Отключите VPN и нажмите «Повторить».",
                        color = UiTokens.textTertiary,
                        fontSize = 13.sp
                    )
                }
                // Bumping retryKey relaunches the keyed effect, which resets failed and shows the
                // spinner again.
                TextButton(onClick = { retryKey++ }) {
                    Text("Повторить")
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}
