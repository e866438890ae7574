package ru.dratalia.vpn.core.tunnel

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Флаг ожидающего запроса always-on в SharedPreferences и локализация контекста
 * по языку, выбранному в интерфейсе.
 */
object AlwaysOnRequest {
    private const val PREFS = "proon_always_on"
    private const val KEY_PENDING = "pending"
    private const val UI_PREFS = "proon_ui"
    private const val LANGUAGE_KEY = "app_language"
    private val SUPPORTED = setOf("ru", "en", "kk", "ky")

    /**
     * Stays set until consume reads it, even across restarts.
     */
    fun mark(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PENDING, true).apply()
    }

    /** Возвращает `true` один раз после [mark], затем сбрасывает. */
    fun consume(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Read-then-clear: apply updates memory at once, so a second call returns false.
        if (!prefs.getBoolean(KEY_PENDING, false)) return false
        prefs.edit().putBoolean(KEY_PENDING, false).apply()
        return true
    }

    /** Контекст с выбранным пользователем языком; без поддерживаемого сохранённого языка — исходный. */
    internal fun localizedContext(context: Context): Context {
        val tag = languageCode(
            context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
                .getString(LANGUAGE_KEY, null),
        ) ?: return context
        // Copies the current configuration so only the locale changes and other settings stay as
        // they are.
        return context.createConfigurationContext(
            Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) },
        )
    }

    /**
     * Only ru, en, kk and ky pass; null or any other value gives null, keeping the original
     * context.
     */
    internal fun languageCode(saved: String?): String? = saved.takeIf { it in SUPPORTED }
}
