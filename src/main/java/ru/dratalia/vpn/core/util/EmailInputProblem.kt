/*
 * Problems EmailInputCheck reports: whitespace inside the trimmed address, or no '@'.
 */
package ru.dratalia.vpn.core.util

enum class EmailInputProblem {
    HAS_SPACES,
    MISSING_AT,
}
