/*
 * Sorts plans longest first: compareValues(b, a) reverses the natural order.
 */
package ru.dratalia.vpn

import ru.dratalia.vpn.core.model.PaymentPlan

internal class PlanMonthsDescending : Comparator<PaymentPlan> {
    override fun compare(a: PaymentPlan, b: PaymentPlan): Int = compareValues(b.months, a.months)
}
