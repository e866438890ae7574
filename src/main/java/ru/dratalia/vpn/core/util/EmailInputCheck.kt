/*
 * Reports the first obvious problem in typed email input, or null if none is found.
 */
package ru.dratalia.vpn.core.util

object EmailInputCheck {
    fun problem(email: String): EmailInputProblem? {
        val trimmed = email.trim()
        // An empty or blank field is not flagged as an error.
        if (trimmed.isEmpty()) return null
        if (trimmed.any { it.isWhitespace() }) return EmailInputProblem.HAS_SPACES
        if (!trimmed.contains('@')) return EmailInputProblem.MISSING_AT
        return null
    }
}
