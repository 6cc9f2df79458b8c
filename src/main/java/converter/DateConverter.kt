package converter

import java.time.LocalDate

/**
 * Turns a date into the ISO-8601 text (2024-09-01) that fragment results carry.
 */
object DateConverter {
    fun fromLocalDate(value: LocalDate?): String? = value?.toString()
}
