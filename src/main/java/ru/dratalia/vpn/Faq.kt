package ru.dratalia.vpn

/**
 * One “Частые вопросы” entry.
 */
internal data class Faq(
    val id: String,
    val emoji: String,
    val title: String,
    val body: String,
    val opensModeTab: Boolean = false,
)
