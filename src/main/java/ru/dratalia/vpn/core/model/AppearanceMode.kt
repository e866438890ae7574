package ru.dratalia.vpn.core.model

/**
 * Тема оформления: подпись для UI и значение, которое сохраняется в настройках.
 * AUTO следует системной теме.
 */
enum class AppearanceMode(val title: String, val apiValue: String) {
    DARK(title = "Тёмная", apiValue = "dark"),
    LIGHT(title = "Светлая", apiValue = "light"),
    AUTO(title = "Авто", apiValue = "auto"),
}
