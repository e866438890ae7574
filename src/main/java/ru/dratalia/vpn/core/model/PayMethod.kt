/*
 * Payment methods, each paired with its lowercase raw string.
 */
package ru.dratalia.vpn.core.model

enum class PayMethod(val raw: String) { CARD("card"), SBP("sbp") }
