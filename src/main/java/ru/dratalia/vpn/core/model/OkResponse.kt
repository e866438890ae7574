/*
 * Serializable acknowledgement whose ok flag defaults to true when absent.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = true)
