/*
 * Lists the three routing modes, each pairing Russian display text and an optional badge with a
 * separate plan string.
 */
package ru.dratalia.vpn.core.model

enum class RoutingMode(
    val title: String,
    val subtitle: String,
    val apiPlan: String,
    val badge: String?,
) {
    SMART(
        title = "Умный режим",
        subtitle = "Российские сайты и сервисы — напрямую, всё остальное — через VPN.",
        apiPlan = "smart",
        badge = "АВТО",
    ),
    FULL(
        title = "Обычный VPN",
        subtitle = "Весь интернет идёт через VPN. Максимально просто и надёжно.",
        apiPlan = "full",
        badge = null,
    ),
    /**
     * The plan value for this mode is whitelist rather than a lowercased enum name, so apiPlan
     * cannot be derived from name.
     */
    SITES(
        title = "По сайтам",
        subtitle = "Через VPN пойдут только выбранные сайты. Всё остальное — напрямую.",
        apiPlan = "whitelist",
        badge = null,
    ),
}
