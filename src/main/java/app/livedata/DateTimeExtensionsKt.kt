/*
 * Extension helpers that convert between Calendar, java.time values and minute-of-day integers.
 */
package app.livedata

import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Calendar

fun Calendar.withTimeInMillis(timeInMillis: Long): Calendar {
    apply { this.timeInMillis = timeInMillis }
    return this
}

/**
 * Mutates the receiver in place to midnight of the same date.
 */
fun Calendar.clearTimeOfDay() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

fun LocalTime.toMinuteOfDay(): Int = hour * 60 + minute

fun LocalDateTime.toMinuteOfDay(): Int = hour * 60 + minute

/**
 * For example, -5 gives 00:00, 605 gives 10:05 and 1500 gives 23:59.
 */
fun minutesToLocalTime(mmod: Int): LocalTime {
    // Clamp to the valid minute-of-day range
    val mm = mmod.coerceAtLeast(0).coerceAtMost(24 * 60 - 1)
    return LocalTime.of(mm / 60, mm % 60)
}
