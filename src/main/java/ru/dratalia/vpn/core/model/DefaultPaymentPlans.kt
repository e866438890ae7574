/*
 * Keeps one fixed list of three plans of 1, 3 and 12 months, each with a total price and a
 * per-month price.
 */
package ru.dratalia.vpn.core.model

/**
 * Only the 3m entry sets popular to true; the others keep its default.
 */
object DefaultPaymentPlans {
    /**
     * pricePerMonthRub is priceRub divided by months, rounded down: 575 / 3 gives 191, and
     * 1990 / 12 gives 165.
     */
    val all: List<PaymentPlan> = listOf(
        PaymentPlan(
            id = "1m",
            months = 1,
            priceRub = 249,
            pricePerMonthRub = 249,
            label = "1 месяц",
        ),
        PaymentPlan(
            id = "3m",
            months = 3,
            priceRub = 575,
            pricePerMonthRub = 191,
            label = "3 месяца",
            popular = true,
        ),
        PaymentPlan(
            id = "12m",
            months = 12,
            priceRub = 1990,
            pricePerMonthRub = 165,
            label = "1 год",
        ),
    )
}
