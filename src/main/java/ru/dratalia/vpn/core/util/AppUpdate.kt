package ru.dratalia.vpn.core.util

/**
 * Доступная для скачивания версия приложения, прочитанная из manifest'а обновлений.
 * Используется в AppUpdateCheck.
 *
 * Поля:
 *   versionCode — integer для сравнения (если > тек — заменяем)
 *   url         — прямая ссылка на пакет (https, разрешённый host)
 *   required    — если true, обновление обязательно: текущая версия ниже min_version.
 */
data class AppUpdate(
    val version: String,
    val versionCode: Int,
    val url: String,
    val required: Boolean,
)
