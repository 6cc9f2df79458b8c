package app.livedata

import java.time.format.DateTimeFormatter
import java.util.Locale

object DateFormatters {

    /**
     * Names are localised, e.g. "Mon, 5 March" for English.
     */
    fun dayAndMonthFormatter(locale: Locale) = DateTimeFormatter.ofPattern("EEE, d MMMM", locale)

    fun fullDateFormatter(locale: Locale) = DateTimeFormatter.ofPattern("EEE, d MMMM yyyy", locale)
}
