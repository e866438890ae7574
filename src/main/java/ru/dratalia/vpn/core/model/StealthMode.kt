/*
 * Defines four traffic-masking levels, each pairing Russian display texts with the lowercase
 * string the API expects.
 */
package ru.dratalia.vpn.core.model

/**
 * Режим маскировки трафика: подписи для UI и значение для API.
 */
enum class StealthMode(
    val title: String,
    val subtitle: String,
    val apiValue: String,
    val badge: String?,
) {
    /**
     * Only entry with a non-null badge, so UI code must handle a missing badge.
     */
    AUTO(
        title = "Авто",
        subtitle = "Приложение само подберёт самый быстрый рабочий вариант под вашу сеть. Рекомендуется.",
        apiValue = "auto",
        badge = "УМНЫЙ",
    ),
    STANDARD(
        title = "Стандарт",
        subtitle = "Максимальная скорость. Для открытых сетей без блокировок.",
        apiValue = "standard",
        badge = null,
    ),
    /**
     * Its title means hidden, not balanced, so match on apiValue rather than title.
     */
    BALANCED(
        title = "Скрытый",
        subtitle = "Скрытие трафика с запасом. Для сетей с фильтрацией.",
        apiValue = "balanced",
        badge = null,
    ),
    MAX(
        title = "Максимум",
        subtitle = "Максимальный обход блокировок. Когда интернет «глушат» или нестабилен.",
        apiValue = "max",
        badge = null,
    );
}
