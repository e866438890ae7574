package ru.dratalia.vpn.core.api

/**
 * Отказы управления устройствами native-подписки. [message] показывается пользователю как есть.
 * Коды ответа сопоставляются в [NativeDevicesPolicy.decode].
 */
sealed class NativeDevicesException(message: String) : Exception(message) {
    /** 404 или фид без короткого идентификатора: подписка не даёт управлять устройствами. */
    class NotOffered : NativeDevicesException("Управление устройствами недоступно для этой подписки")

    /** Сеть, неожиданный ответ или некорректное тело. */
    class Unavailable : NativeDevicesException("Список устройств сейчас недоступен. Попробуйте позже")

    /** 409: устройство уже отвязано. */
    class DeviceGone : NativeDevicesException("Устройство уже отвязано. Список обновлён")

    /** 429: слишком частые запросы. */
    class RateLimited : NativeDevicesException("Слишком много запросов. Повторите через 30 секунд")

    /** 403: отвязка отключена для этой подписки. */
    class UnbindDisabled : NativeDevicesException("Отвязка устройств для этой подписки отключена")
}
