package ru.dratalia.vpn.core.support

/** Готовая тема для быстрого вопроса в поддержку. */
data class QuickTopic(
    val id: String,
    val title: String,
    val prompt: String,
)
