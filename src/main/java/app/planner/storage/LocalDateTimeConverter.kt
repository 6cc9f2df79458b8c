package app.planner.storage

import java.time.LocalDateTime


/**
 * Turns a date-time into the ISO-8601 text (2024-09-01T08:15) that fragment results carry.
 */
object LocalDateTimeConverter {
    fun fromLocalDateTime(value: LocalDateTime?): String? = value?.toString()

    /** Reads that text back; null for a missing or malformed value. */
    fun parseDateTime(value: String?): LocalDateTime? =
        value?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
}
