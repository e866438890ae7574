/*
 * Carries optional screenshot setup values; isTruthy accepts trimmed, case-insensitive 1, true,
 * yes or on, and null yields false.
 */
package ru.dratalia.vpn.core.state

data class ScreenshotHarness(
    val language: String? = null,
    val tab: String? = null,
    val connected: Boolean = false,
    val sheet: String? = null,
    val debugOnboarding: Boolean = false,
) {
    companion object {
        fun isTruthy(value: String?): Boolean =
            value?.trim()?.lowercase() in setOf("1", "true", "yes", "on")
    }
}
