package ru.dratalia.vpn.core.model

object DefaultPaymentPlans {
    /**
     * monthlyEquivalentRub is amountRub divided by months, rounded down: 575 / 3 gives 191, and
     * 1990 / 12 gives 165.
     */
    val all: List<PaymentPlan> = listOf(
        PaymentPlan(
            planId = "1m",
            months = 1,
            amountRub = 249,
            monthlyEquivalentRub = 249,
            label = "1 месяц",
        ),
        PaymentPlan(
            planId = "3m",
            months = 3,
            amountRub = 575,
            monthlyEquivalentRub = 191,
            label = "3 месяца",
            isRecommended = true,
        ),
        PaymentPlan(
            planId = "12m",
            months = 12,
            amountRub = 1990,
            monthlyEquivalentRub = 165,
            label = "1 год",
        ),
    )
}
