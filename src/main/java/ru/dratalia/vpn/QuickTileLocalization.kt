/*
 * Resolves tile strings in the language saved in the proon_ui preferences. When no recognised
 * language is saved, it falls back to the context's own locale. Each call rereads the preference
 * and builds a fresh configuration context.
 */
package ru.dratalia.vpn

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object QuickTileLocalization {
    private const val UI_PREFERENCES = "proon_ui"
    private const val LANGUAGE_KEY = "app_language"

    fun string(context: Context, resId: Int): String = localizedContext(context).getString(resId)

    private fun localizedContext(context: Context): Context {
        val preferences = context.getSharedPreferences(UI_PREFERENCES, Context.MODE_PRIVATE)
        val languageCode = selectedLanguageCode(preferences.getString(LANGUAGE_KEY, null))
            ?: return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(languageCode))
        return context.createConfigurationContext(configuration)
    }

    /**
     * A null from AppLanguage.fromCode makes localizedContext return the caller's context
     * unchanged.
     */
    internal fun selectedLanguageCode(savedCode: String?): String? = AppLanguage.fromCode(savedCode)?.code
}
