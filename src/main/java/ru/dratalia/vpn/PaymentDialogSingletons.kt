/*
 * Holds three fixed button-label composables as shared lambdas, each showing a Russian caption in
 * a theme color.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ru.dratalia.vpn.ui.UiTokens

internal object PaymentDialogSingletons {
    val backLabel: @Composable (RowScope.() -> Unit) = {
        Text("Назад", color = UiTokens.textSecondary)
    }
    val backToPlansLabel: @Composable (RowScope.() -> Unit) = {
        Text("Назад к планам", color = UiTokens.textSecondary)
    }
    /**
     * Unlike the two back labels, the retry caption uses the accent color instead of the secondary
     * text color.
     */
    val retryLabel: @Composable (RowScope.() -> Unit) = {
        Text("Повторить", color = UiTokens.accent)
    }
}
