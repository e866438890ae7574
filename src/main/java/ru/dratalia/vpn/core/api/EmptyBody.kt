/*
 * Serializable body with a single Boolean field, ok, which defaults to true.
 */
package ru.dratalia.vpn.core.api

import kotlinx.serialization.Serializable

@Serializable
internal data class EmptyBody(val ok: Boolean = true)
