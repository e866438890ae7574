/*
 * Turns strings that start with yyyy-MM-dd, optionally followed by T or a space and HH:mm, into
 * display text. Input it cannot parse is returned unchanged.
 */
package ru.dratalia.vpn

object DisplayDates {
    private val iso = Regex("""^(\d{4})-(\d{2})-(\d{2})(?:[T ](\d{2}):(\d{2}))?""")
    private val enMonths = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    fun date(raw: String, language: AppLanguage): String = format(raw, language, includeTime = false)

    fun dateTime(raw: String, language: AppLanguage): String = format(raw, language, includeTime = true)

    private fun format(raw: String, language: AppLanguage, includeTime: Boolean): String {
        val match = iso.find(raw.trim()) ?: return raw
        val year = match.groupValues[1]
        val month = match.groupValues[2].toIntOrNull() ?: return raw
        val day = match.groupValues[3]
        val hour = match.groupValues[4]
        val minute = match.groupValues[5]
        // Keeps the enMonths index in range, so month 00 or 13 returns raw.
        if (month !in 1..12) return raw
        // English drops the day's leading zero, so day 05 and month 03 read 5 Mar. Other languages
        // keep dd.MM.yyyy.
        var formatted = if (language == AppLanguage.EN) {
            "${day.toInt()} ${enMonths[month - 1]} $year"
        } else {
            "$day.${match.groupValues[2]}.$year"
        }
        // The time is added only when the input had one.
        if (includeTime && hour.isNotEmpty()) formatted += " $hour:$minute"
        return formatted
    }
}
