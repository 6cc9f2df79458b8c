package app.planner.storage

import java.time.LocalTime

/**
 * Turns a time of day into the ISO-8601 text (08:15) that fragment results carry.
 */
object LocalTimeConverter {
    fun fromLocalTime(value: LocalTime?): String? = value?.toString()
}
