package ru.dratalia.vpn

internal object CentralAsianTranslations {
    // Translates Russian UI text into Kazakh or Kyrgyz: exact dictionary matches first, then known prefixes,
    // then patterns carrying numbers or names, then each " · "-separated part on its own.
    fun translate(text: String, language: AppLanguage): String {
        // Any language other than KK or KY gets the text back unchanged, before any lookup or
        // pattern runs.
        val dict = when (language) {
            AppLanguage.KK -> kazakh
            AppLanguage.KY -> kyrgyz
            else -> return text
        }
        // An exact dictionary entry wins, so a string listed in full is never rewritten by the
        // prefixes or patterns below.
        dict[text]?.let { return it }
        val prefixReplacements = if (language == AppLanguage.KK) listOf(
            "Подписка · " to "Жазылым · ",
            "План " to "Жоспар ",
            "до " to "дейін ",
            "Последний профиль: " to "Соңғы профиль: ",
            "Добавлено: " to "Қосылды: ",
            "Добавлено как " to "Былай қосылды: ",
            "Уже добавлено: " to "Қосылған: ",
            "Сервер: " to "Сервер: ",
            "Статус: " to "Күйі: ",
            "Выгоднее на " to "Үнем: ",
            "Устройств: " to "Құрылғылар: ",
            "Был(о) в сети: " to "Соңғы белсенділік: "
        ) else listOf(
            "Подписка · " to "Жазылуу · ",
            "План " to "План ",
            "до " to "чейин ",
            "Последний профиль: " to "Акыркы профиль: ",
            "Добавлено: " to "Кошулду: ",
            "Добавлено как " to "Мындай кошулду: ",
            "Уже добавлено: " to "Кошулган: ",
            "Сервер: " to "Сервер: ",
            "Статус: " to "Абал: ",
            "Выгоднее на " to "Үнөм: ",
            "Устройств: " to "Түзмөктөр: ",
            "Был(о) в сети: " to "Акыркы активдүүлүк: "
        )
        // Only the first matching prefix applies, and the rest of the text stays untranslated. For
        // example, KK turns "Устройств: 3" into "Құрылғылар: 3".
        prefixReplacements.firstOrNull { text.startsWith(it.first) }?.let {
            return it.second + text.removePrefix(it.first)
        }
        // Each pattern must match the whole string, so text with extra words around it falls
        // through to the next rule.
        Regex("""^По сайтам · (\d+)$""").matchEntire(text)?.let { return (if (language == AppLanguage.KK) "Сайттар бойынша · " else "Сайттар боюнча · ") + it.groupValues[1] }
        Regex("""^(\d+) доступно$""").matchEntire(text)?.let { return it.groupValues[1] + if (language == AppLanguage.KK) " қолжетімді" else " жеткиликтүү" }
        Regex("""^(\d+) мес\.$""").matchEntire(text)?.let { return it.groupValues[1] + if (language == AppLanguage.KK) " ай" else " ай" }
        Regex("""^(\d+) ГБ / мес\.$""").matchEntire(text)?.let { return it.groupValues[1] + " ГБ / ай" }
        // The greedy group keeps everything before the suffix as it is, so "199 ₽/мес" becomes
        // "199 ₽/ай".
        Regex("""^(.+) ₽/мес$""").matchEntire(text)?.let { return it.groupValues[1] + " ₽/ай" }
        Regex("""^На сайте выберите: (.+), (\d+) мес\.$""").matchEntire(text)?.let {
            return if (language == AppLanguage.KK) "Сайтта таңдаңыз: ${it.groupValues[1]}, ${it.groupValues[2]} ай" else "Сайтта тандаңыз: ${it.groupValues[1]}, ${it.groupValues[2]} ай"
        }
        // The singular and both plural endings all map to the same form, so "5 серверов" becomes
        // "5 сервер".
        Regex("""^(\d+) сервер(?:а|ов)?$""").matchEntire(text)?.let { return it.groupValues[1] + if (language == AppLanguage.KK) " сервер" else " сервер" }
        Regex("""^Осталось примерно (\d+) мин\.$""").matchEntire(text)?.let { return if (language == AppLanguage.KK) "Шамамен ${it.groupValues[1]} мин қалды" else "Болжолдуу ${it.groupValues[1]} мүн. калды" }
        Regex("""^Проверка завершена: работают (\d+), недоступны (\d+)$""").matchEntire(text)?.let {
            return if (language == AppLanguage.KK) "Тексеру аяқталды: жұмыс істейді ${it.groupValues[1]}, қолжетімсіз ${it.groupValues[2]}" else "Текшерүү аяктады: иштейт ${it.groupValues[1]}, жеткиликсиз ${it.groupValues[2]}"
        }
        Regex("""^Проверка остановлена: работают (\d+), недоступны (\d+), не проверено (\d+)\. Нажмите «Пинг», чтобы продолжить с непроверенных\.$""").matchEntire(text)?.let {
            return if (language == AppLanguage.KK) "Тексеру тоқтатылды: жұмыс істейді ${it.groupValues[1]}, қолжетімсіз ${it.groupValues[2]}, тексерілмеген ${it.groupValues[3]}. Тексерілмегендерден жалғастыру үшін «Пинг» басыңыз." else "Текшерүү токтотулду: иштейт ${it.groupValues[1]}, жеткиликсиз ${it.groupValues[2]}, текшерилбеген ${it.groupValues[3]}. Текшерилбегендерден улантуу үчүн «Пинг» басыңыз."
        }
        Regex("""^Сервер «(.+)» не прошёл последнюю проверку, выбрать его нельзя\. Нажмите «Пинг», чтобы проверить заново\.$""").matchEntire(text)?.let {
            return if (language == AppLanguage.KK) "«${it.groupValues[1]}» сервері соңғы тексеруден өтпеді, оны таңдау мүмкін емес. Қайта тексеру үшін «Пинг» басыңыз." else "«${it.groupValues[1]}» сервери акыркы текшерүүдөн өткөн жок, аны тандоо мүмкүн эмес. Кайра текшерүү үчүн «Пинг» басыңыз."
        }
        Regex("""^Проверено (\d+) из (\d+)$""").matchEntire(text)?.let {
            return if (language == AppLanguage.KK) "Тексерілді: ${it.groupValues[1]} / ${it.groupValues[2]}" else "Текшерилди: ${it.groupValues[1]} / ${it.groupValues[2]}"
        }
        Regex("""^Подписка обновлена · (\d+) сервер(?:а|ов)?$""").matchEntire(text)?.let {
            return if (language == AppLanguage.KK) "Жазылым жаңартылды · ${it.groupValues[1]} сервер" else "Жазылыш жаңыртылды · ${it.groupValues[1]} сервер"
        }
        Regex("""^Пинг · (\d+) ок · (\d+) недоступны$""").matchEntire(text)?.let {
            return if (language == AppLanguage.KK) "Тексеру аяқталды · ${it.groupValues[1]} онлайн · ${it.groupValues[2]} қолжетімсіз" else "Текшерүү аяктады · ${it.groupValues[1]} онлайн · ${it.groupValues[2]} жеткиликсиз"
        }
        Regex("""^Пинг готов · (\d+) сервер(?:а|ов)?$""").matchEntire(text)?.let {
            return if (language == AppLanguage.KK) "Тексеру аяқталды · ${it.groupValues[1]} сервер онлайн" else "Текшерүү аяктады · ${it.groupValues[1]} сервер онлайн"
        }
        Regex("""^До (\d+) устройств на подписку\. Показаны только активные устройства, которые занимают слот\.$""").matchEntire(text)?.let {
            return if (language == AppLanguage.KK) "Бір жазылымға ${it.groupValues[1]} құрылғыға дейін. Тек орын алып тұрған белсенді құрылғылар көрсетіледі." else "Бир жазылууга ${it.groupValues[1]} түзмөккө чейин. Орун ээлеген активдүү түзмөктөр гана көрсөтүлөт."
        }
        Regex("""^(.+) · карта / СБП$""").matchEntire(text)?.let {
            return it.groupValues[1] + if (language == AppLanguage.KK) " · карта / ЖТЖ" else " · карта / ТТТ"
        }
        Regex("""^(.+): разовая оплата без дальнейших списаний\.$""").matchEntire(text)?.let {
            return if (language == AppLanguage.KK) "${it.groupValues[1]}: кейін қаражат алынбайтын бір реттік төлем." else "${it.groupValues[1]}: кийин акча алынбай турган бир жолку төлөм."
        }
        Regex("""^Реквизиты вводятся на защищённой странице (.+) — мы их не видим и не храним\.$""").matchEntire(text)?.let {
            return if (language == AppLanguage.KK) "Төлем деректері ${it.groupValues[1]} қорғалған бетінде енгізіледі. Біз оларды көрмейміз және сақтамаймыз." else "Төлөм маалыматы ${it.groupValues[1]} корголгон барагында киргизилет. Биз аны көрбөйбүз жана сактабайбыз."
        }
        Regex("""^(.+) ₽/мес$""").matchEntire(text)?.let {
            return it.groupValues[1] + if (language == AppLanguage.KK) " ₽/ай" else " ₽/ай"
        }
        // The region group cannot contain "·", so it stops at the separator and is then trimmed. A
        // risk word missing from the dictionary stays in Russian, so "Регион DE · риск X" becomes
        // "Аймақ DE · желі: X" in KK when X has no entry.
        Regex("""^Регион ([^·]+) · риск (.+)$""").matchEntire(text)?.let {
            val risk = dict[it.groupValues[2]] ?: it.groupValues[2]
            return if (language == AppLanguage.KK) "Аймақ ${it.groupValues[1].trim()} · желі: $risk" else "Аймак ${it.groupValues[1].trim()} · тармак: $risk"
        }
        // This is the last resort. Each part is translated on its own, and any part no rule knows
        // keeps its Russian text.
        if (text.contains(" · ")) {
            return text.split(" · ").joinToString(" · ") { part ->
                dict[part] ?: dict["$part."]?.removeSuffix(".")
                ?: when {
                    // The region value after the prefix is copied through without translation.
                    part.startsWith("Регион ") -> {
                        val value = part.removePrefix("Регион ")
                        if (language == AppLanguage.KK) "Аймақ $value" else "Аймак $value"
                    }
                    // This mirrors the region-and-risk pattern above for risk parts that appear
                    // inside a longer string.
                    part.startsWith("риск ") -> {
                        val risk = dict[part.removePrefix("риск ")] ?: part.removePrefix("риск ")
                        if (language == AppLanguage.KK) "желі: $risk" else "тармак: $risk"
                    }
                    else -> part
                }
            }
        }
        // Text that no rule recognises is returned unchanged, so an untranslated string shows in
        // Russian.
        return text
    }

    /**
     * Returns the number of dictionary entries for KK or KY, and 0 for any other language.
     */
    internal fun keyCount(language: AppLanguage): Int {
        return when (language) {
            AppLanguage.KK -> kazakh.size
            AppLanguage.KY -> kyrgyz.size
            else -> 0
        }
    }
}
