/*
 * Builds month-and-day formatters without a year, with month-first order for a fixed set of
 * countries and day-first order for all others.
 */
package util.ext

import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object DatePatterns {

    /**
     * Compared with the locale's country code only; the language plays no part.
     */
    private val MONTH_DAY_COUNTRIES = setOf("US", "CA", "ZA")

    fun getFormatter(formatStyle: FormatStyle, locale: Locale): DateTimeFormatter {
        val usesMd = locale.country in MONTH_DAY_COUNTRIES

        // The style sets how the month is written: FULL as the full name, LONG as the short name,
        // MEDIUM as a two-digit number and SHORT as an unpadded number. For example, March 5 under
        // SHORT in a US locale prints 3 5.
        return when (formatStyle) {
            FormatStyle.FULL -> if (usesMd) {
                DateTimeFormatter.ofPattern("MMMM d", locale)
            } else {
                DateTimeFormatter.ofPattern("d MMMM", locale)
            }

            FormatStyle.LONG -> if (usesMd) {
                DateTimeFormatter.ofPattern("MMM d", locale)
            } else {
                DateTimeFormatter.ofPattern("d MMM", locale)
            }

            FormatStyle.MEDIUM -> if (usesMd) {
                DateTimeFormatter.ofPattern("MM d", locale)
            } else {
                DateTimeFormatter.ofPattern("d MM", locale)
            }

            FormatStyle.SHORT -> if (usesMd) {
                DateTimeFormatter.ofPattern("M d", locale)
            } else {
                DateTimeFormatter.ofPattern("d M", locale)
            }
        }
    }

    /**
     * Same ordering rule and pattern as the LONG style of getFormatter.
     */
    fun getMonthDayFormatter(locale: Locale): DateTimeFormatter {
        val usesMd = locale.country in MONTH_DAY_COUNTRIES
        val pattern = if (usesMd) "MMM d" else "d MMM"
        return DateTimeFormatter.ofPattern(pattern, locale)
    }
}
