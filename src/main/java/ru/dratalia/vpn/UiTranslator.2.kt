package ru.dratalia.vpn

object UiTranslator {
    /** Russian country names mapped to their English titles. */
    private val englishCountries = mapOf(
        "Австралия" to "Australia",
        "Австрия" to "Austria",
        "Азербайджан" to "Azerbaijan",
        "Албания" to "Albania",
        "Аргентина" to "Argentina",
        "Армения" to "Armenia",
        "Беларусь" to "Belarus",
        "Бельгия" to "Belgium",
        "Болгария" to "Bulgaria",
        "Бразилия" to "Brazil",
        "Великобритания" to "United Kingdom",
        "Венгрия" to "Hungary",
        "Вьетнам" to "Vietnam",
        "Германия" to "Germany",
        "Гонконг" to "Hong Kong",
        "Греция" to "Greece",
        "Грузия" to "Georgia",
        "Дания" to "Denmark",
        "Египет" to "Egypt",
        "Израиль" to "Israel",
        "Индия" to "India",
        "Индонезия" to "Indonesia",
        "Ирландия" to "Ireland",
        "Исландия" to "Iceland",
        "Испания" to "Spain",
        "Италия" to "Italy",
        "Казахстан" to "Kazakhstan",
        "Канада" to "Canada",
        "Кипр" to "Cyprus",
        "Китай" to "China",
        "Латвия" to "Latvia",
        "Литва" to "Lithuania",
        "Люксембург" to "Luxembourg",
        "Малайзия" to "Malaysia",
        "Мексика" to "Mexico",
        "Молдова" to "Moldova",
        "Нидерланды" to "Netherlands",
        "Новая Зеландия" to "New Zealand",
        "Норвегия" to "Norway",
        "ОАЭ" to "UAE",
        "Польша" to "Poland",
        "Португалия" to "Portugal",
        "Россия" to "Russia",
        "Румыния" to "Romania",
        "Сербия" to "Serbia",
        "Сингапур" to "Singapore",
        "Словакия" to "Slovakia",
        "Словения" to "Slovenia",
        "США" to "USA",
        "Таиланд" to "Thailand",
        "Турция" to "Turkey",
        "Украина" to "Ukraine",
        "Филиппины" to "Philippines",
        "Финляндия" to "Finland",
        "Франция" to "France",
        "Хорватия" to "Croatia",
        "Чехия" to "Czechia",
        "Чили" to "Chile",
        "Швейцария" to "Switzerland",
        "Швеция" to "Sweden",
        "Эстония" to "Estonia",
        "Южная Корея" to "South Korea",
        "ЮАР" to "South Africa",
        "Япония" to "Japan",
    )

    /**
     * Translates a title of the form "[prefix ]country[ · N]". The prefix may be a leading
     * token (such as a flag) or the first word of a two-word country name.
     */
    private fun translateCountryTitle(text: String): String? {
        // matchEntire makes the whole title fit the pattern, so an empty title or a "·" outside
        // the trailing counter gives null. For example, "🇩🇪 Германия · 3" splits into prefix "🇩🇪
        // ", name "Германия" and suffix " · 3".
        val result = Regex("^(\\S+ )?([^·]+?)( · \\d+)?$").matchEntire(text) ?: return null
        val prefix = result.groupValues[1]
        val suffix = result.groupValues[3]
        // Tried first so a leading token such as a flag stays in the output: "🇩🇪 Germany · 3".
        englishCountries[result.groupValues[2]]?.let { return prefix + it + suffix }
        // Fallback for two-word names. "Новая Зеландия" splits into prefix "Новая " and name
        // "Зеландия", so the two are rejoined for the lookup and the prefix is not repeated in the
        // result. Unknown names give null.
        return englishCountries[prefix + result.groupValues[2]]?.let { it + suffix }
    }
}
