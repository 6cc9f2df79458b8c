/*
 * Small conversions between Android time settings, Calendar and java.time dates.
 */
package util.ext

import android.content.Context
import android.text.format.DateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone

/**
 * Returns 1 or 0 instead of a Boolean.
 */
fun Context.is24HourFormat() = if (DateFormat.is24HourFormat(this)) 1 else 0

/**
 * Calendar months start at 0, hence the +1.
 */
fun Calendar.toLocalDate(): LocalDate = LocalDate.of(get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH))

fun LocalDate.toEpochMillis(zone: ZoneId = ZoneOffset.UTC): Long {
    return atStartOfDay(zone).toInstant().toEpochMilli()
}

fun utcCalendar(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
