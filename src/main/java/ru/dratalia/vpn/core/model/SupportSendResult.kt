/*
 * Serializable send result: user_message is required, while a missing agent_message key decodes as
 * null.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportSendResult(
    @SerialName("user_message") val userMessage: SupportMessage,
    @SerialName("agent_message") val agentMessage: SupportMessage? = null,
)
