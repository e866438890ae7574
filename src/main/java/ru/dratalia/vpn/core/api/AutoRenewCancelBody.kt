/*
 * Serializable request body that sends clientId under the JSON key client_id.
 */
package ru.dratalia.vpn.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AutoRenewCancelBody(@SerialName("client_id") val clientId: String)
