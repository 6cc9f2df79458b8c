package app.livedata

import java.time.format.DateTimeFormatter
import java.util.Locale

object DateFormatters {

    /**
     * Names are localised, e.g. "Mon, 5 March" for English.
     */
    fun dayAndMonthFormatter(locale: Locale) = DateTimeFormatter.ofPattern("EEE, d MMMM", locale)

    fun fullDateFormatter(locale: Locale) = DateTimeFormatter.ofPattern("EEE, d MMMM yyyy", locale)

    /** Day name in the default locale, e.g. "Monday". */
    val weekdayFormatter: DateTimeFormatter get() = DateTimeFormatter.ofPattern("EEEE", Locale.getDefault())

    /** Day and month in the default locale, e.g. "5 March". */
    val dateFormatter: DateTimeFormatter get() = DateTimeFormatter.ofPattern("d MMMM", Locale.getDefault())

    /** Day, month and year in the default locale, e.g. "5 March 2025". */
    val yearDateFormatter: DateTimeFormatter get() = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault())
}
