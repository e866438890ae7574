/*
 * Turns the two known email-auth error codes into readable messages for the user and passes any
 * other text through.
 */
package ru.dratalia.vpn.core.util

object EmailAuthErrorMessage {
    const val INVALID_CODE =
        "Неверный код. Проверьте цифры из письма или запросите новый код."

    const val INVALID_EMAIL =
        "Проверьте адрес почты: он должен быть вида name@example.com."

    fun humanize(message: String?): String? {
        // Case and surrounding spaces are ignored, so " INVALID_CODE" matches; null reaches else
        // and stays null.
        return when (message?.trim()?.lowercase()) {
            "invalid_code" -> INVALID_CODE
            "invalid_email" -> INVALID_EMAIL
            else -> message
        }
    }
}
