/*
 * Defines the app's four selectable languages, each with a code, flag emoji and native title, and
 * picks one from a saved code or from the device locale.
 */
package ru.dratalia.vpn

import java.util.Locale

enum class AppLanguage(val code: String, val flag: String, val nativeTitle: String) {
    RU("ru", "🇷🇺", "Русский"),
    EN("en", "🇬🇧", "English"),
    KK("kk", "🇰🇿", "Қазақша"),
    KY("ky", "🇰🇬", "Кыргызча"),
    ;

    val displayTitle: String
        get() = "$flag $nativeTitle"

    companion object {
        /**
         * A null or unmatched code gives null.
         */
        fun fromCode(raw: String?): AppLanguage? = entries.firstOrNull { it.code == raw }

        fun deviceDefault(): AppLanguage =
            when (Locale.getDefault().language.lowercase()) {
                "ru" -> RU
                "kk" -> KK
                "ky" -> KY
                else -> EN
            }
    }
}
