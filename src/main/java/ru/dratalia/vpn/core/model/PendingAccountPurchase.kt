/*
 * Serializable record pairing a user ID with an account purchase selection.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON uses key user_id; a missing started field decodes as false.
 */
@Serializable
data class PendingAccountPurchase(
    @SerialName("user_id") val userId: String,
    val selection: AccountPurchaseSelection,
    val started: Boolean = false,
)
