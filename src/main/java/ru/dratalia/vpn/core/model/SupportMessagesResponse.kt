/*
 * Serializable message list wrapper; an absent messages key decodes as an empty list.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SupportMessagesResponse(
    val messages: List<SupportMessage> = emptyList(),
)
