/*
 * Chooses a Monday or Sunday week start from a locale and supplies adjusters that move a date back
 * to the first day or forward to the last day of its week.
 */
package app.livedata

import java.time.DayOfWeek
import java.time.temporal.TemporalAdjuster
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

enum class WeekStart {
    MONDAY,
    SUNDAY,
    ;

    fun firstDayOfWeekAdjuster(): TemporalAdjuster =
        TemporalAdjusters.previousOrSame(firstDayOfWeek)

    val firstDayOfWeek: DayOfWeek
        get() =
            when (this) {
                SUNDAY -> WeekFields.of(Locale.US).firstDayOfWeek
                MONDAY -> WeekFields.of(Locale.ITALY).firstDayOfWeek
            }

    /**
     * DayOfWeek.plus wraps, so SUNDAY gives SATURDAY and MONDAY gives SUNDAY.
     */
    val lastDayOfWeek: DayOfWeek
        get() =
            firstDayOfWeek.plus(6)

    fun lastDayOfWeekAdjuster(): TemporalAdjuster =
        TemporalAdjusters.nextOrSame(lastDayOfWeek)

    companion object {
        // Only the country code "US" yields SUNDAY. Null and every other locale yield MONDAY.
        fun fromLocale(locale: Locale?): WeekStart =
            when {
                locale == null -> MONDAY
                locale.country == "US" -> SUNDAY
                else -> MONDAY
            }
    }
}
