package app.livedata

import android.content.Context
import android.text.format.DateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formats a minute of the day (510 = 8:30) as a clock time, in the device's 12- or 24-hour style. */
object TimeFormatter {

    fun format(context: Context, locale: Locale, minuteOfDay: Int): String {
        val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
        return LocalTime.MIDNIGHT.plusMinutes(minuteOfDay.toLong()).format(DateTimeFormatter.ofPattern(pattern, locale))
    }
}
