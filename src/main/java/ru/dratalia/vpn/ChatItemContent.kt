/*
 * Draws one lazy-list chat row by casting the item at the index to a support message and rendering
 * it as a bubble.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.dratalia.vpn.core.model.SupportMessage

@Composable
private fun LazyItemScope.ChatItemContent(items: List<Any?>, index: Int) {
    val message = items[index] as SupportMessage
    ChatBubble(message)
}
