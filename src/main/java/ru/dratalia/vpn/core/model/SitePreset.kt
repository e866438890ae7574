/*
 * Pairs a list of domains with display text and a Long colour tint.
 */
package ru.dratalia.vpn.core.model

data class SitePreset(
    val id: String,
    val title: String,
    val subtitle: String,
    val tint: Long,
    val domains: List<String>,
)
