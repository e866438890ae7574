package ru.dratalia.vpn

object UiTranslator {
    fun translate(text: String, language: AppLanguage): String {
        // Russian is the source language, so its text is returned unchanged, as is blank text.
        if (language == AppLanguage.RU || text.isBlank()) return text
        // Kazakh and Kyrgyz are handled by their own tables.
        if (language == AppLanguage.KK || language == AppLanguage.KY) {
            return CentralAsianTranslations.translate(text, language)
        }
        // An exact table entry takes priority over every prefix and pattern rule below.
        english[text]?.let { return it }
        // Russian prefixes of values interpolated at runtime, with their English forms.
        val dynamicPatterns = listOf(
            "Подписка · " to "Subscription · ",
            "План " to "Plan ",
            "до " to "until ",
            "Последний профиль: " to "Last profile: ",
            "Добавлено: " to "Added: ",
            "Добавлено как " to "Added as ",
            "Уже добавлено: " to "Already added: ",
            "Сервер: " to "Server: ",
            "Статус: " to "Status: ",
            "Выгоднее на " to "Save ",
            "Устройств: " to "Devices: ",
            "Был(о) в сети: " to "Last online: "
        )
        // The first matching prefix wins. Only the prefix is translated and the rest is kept as
        // is, so "Сервер: Амстердам" becomes "Server: Амстердам".
        for ((ru, en) in dynamicPatterns) {
            if (text.startsWith(ru)) return en + text.removePrefix(ru)
        }
        Regex("^По сайтам · (\\d+)$").matchEntire(text)?.let { return "Per-site · ${it.groupValues[1]}" }
        Regex("^(\\d+) доступно$").matchEntire(text)?.let { return "${it.groupValues[1]} available" }
        // Only the count "1" gets the singular. "21 сервер" becomes "21 servers".
        Regex("^(\\d+) сервер(?:а|ов)?$").matchEntire(text)?.let { m -> return if (m.groupValues[1] == "1") "1 server" else "${m.groupValues[1]} servers" }
        Regex("^(\\d+) мес\\.$").matchEntire(text)?.let { return "${it.groupValues[1]} mo." }
        Regex("^(\\d+) ГБ / мес\\.$").matchEntire(text)?.let { return "${it.groupValues[1]} GB / mo." }
        Regex("^На сайте выберите: (.+), (\\d+) мес\\.$").matchEntire(text)?.let { m ->
            return "On the website, choose: ${m.groupValues[1]}, ${m.groupValues[2]} mo."
        }
        Regex("^Осталось примерно (\\d+) мин\\.$").matchEntire(text)?.let { return "About ${it.groupValues[1]} min left" }
        Regex("^Проверка завершена: работают (\\d+), недоступны (\\d+)$").matchEntire(text)?.let { m ->
            return "Check complete: ${m.groupValues[1]} working, ${m.groupValues[2]} unavailable"
        }
        Regex("^Проверка остановлена: работают (\\d+), недоступны (\\d+), не проверено (\\d+)\\. Нажмите «Пинг», чтобы продолжить с непроверенных\\.$").matchEntire(text)?.let { m ->
            return "Check stopped: ${m.groupValues[1]} working, ${m.groupValues[2]} unavailable, ${m.groupValues[3]} not checked. Tap “Test” to continue with the unchecked ones."
        }
        Regex("^Сервер «(.+)» не прошёл последнюю проверку, выбрать его нельзя\\. Нажмите «Пинг», чтобы проверить заново\\.$").matchEntire(text)?.let {
            return "Server “${it.groupValues[1]}” failed the last check and cannot be selected. Tap “Test” to check again."
        }
        Regex("^Проверено (\\d+) из (\\d+)$").matchEntire(text)?.let { return "Checked ${it.groupValues[1]} of ${it.groupValues[2]}" }
        Regex("^Подписка обновлена · (\\d+) сервер(?:а|ов)?$").matchEntire(text)?.let { return "Subscription updated · ${it.groupValues[1]} servers" }
        Regex("^Пинг · (\\d+) ок · (\\d+) недоступны$").matchEntire(text)?.let { m -> return "Test complete · ${m.groupValues[1]} online · ${m.groupValues[2]} unavailable" }
        Regex("^Пинг готов · (\\d+) серверов$").matchEntire(text)?.let { return "Test complete · ${it.groupValues[1]} servers online" }
        Regex("^До (\\d+) устройств на подписку\\. Показаны только активные устройства, которые занимают слот\\.$").matchEntire(text)?.let { return "Up to ${it.groupValues[1]} devices per subscription. Only active devices using a slot are shown." }
        Regex("^(.+) · карта / СБП$").matchEntire(text)?.let { return "${it.groupValues[1]} · card / instant bank transfer" }
        Regex("^(.+): разовая оплата без дальнейших списаний\\.$").matchEntire(text)?.let { return "${it.groupValues[1]}: one-time payment with no future charges." }
        Regex("^Реквизиты вводятся на защищённой странице (.+) — мы их не видим и не храним\\.$").matchEntire(text)?.let { return "Payment details are entered on the secure ${it.groupValues[1]} page. We never see or store them." }
        Regex("^(.+) ₽/мес$").matchEntire(text)?.let { return "${it.groupValues[1]} ₽/mo" }
        // The region group stops at the first "·" and so keeps the trailing space, which is
        // trimmed below. "Регион Европа · риск средний" becomes "Region Европа · medium network".
        // A risk word outside the three listed is left in Russian.
        Regex("^Регион ([^·]+) · риск (.+)$").matchEntire(text)?.let { m ->
            val risk = when (m.groupValues[2]) {
                "открытый" -> "open"
                "ограниченный" -> "restricted"
                "средний" -> "medium"
                else -> m.groupValues[2]
            }
            return "Region ${m.groupValues[1].trim()} · $risk network"
        }
        // Country titles are tried after the specific patterns, so those patterns win on overlap.
        translateCountryTitle(text)?.let { return it }
        // Each part is tried as an exact key, then as a key with a trailing period (which is
        // dropped), then by its "Регион "/"риск " prefix. Otherwise the part is kept as is, so
        // "Известная фраза · неизвестная" translates only the first part.
        if (text.contains(" · ")) {
            // Translate each " · "-separated part on its own.
            return text.split(" · ").joinToString(" · ") { part ->
                val translatedPart = english[part]
                    ?: english["$part."]?.removeSuffix(".")
                    ?: if (part.startsWith("Регион ")) "Region ${part.removePrefix("Регион ")}"
                    else if (part.startsWith("риск ")) when (part.removePrefix("риск ")) {
                        "открытый" -> "open"
                        "ограниченный" -> "restricted"
                        "средний" -> "medium"
                        else -> part.removePrefix("риск ")
                    } + " network"
                    else part
                translatedPart
            }
        }
        // Text no rule matches is shown in Russian.
        return text
    }

    // How many translation keys each language covers.
    internal fun keyCount(language: AppLanguage): Int = when (language) {
        // Russian needs no table because it is the source text.
        AppLanguage.RU -> 0
        AppLanguage.EN -> english.size
        AppLanguage.KK, AppLanguage.KY -> CentralAsianTranslations.keyCount(language)
    }
}
